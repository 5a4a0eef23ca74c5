/*
 * Shows cash in hand for each currency as a two-column report table: the currency code and the
 * formatted balance. Each of the three view constructors adds the same columns.
 */
package com.torratix.ecr.screenStatistics.shiftReport.dataTablesAndViewModels

import android.content.Context
import android.util.AttributeSet
import com.torratix.ecr.R
import com.torratix.ecr.formatters.PriceFormatter
import com.torratix.ecr.views.datatable.DataTable
import com.torratix.ecr.views.datatable.ReportDataTable
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.reports.CashInHandShiftReport

class CashInHandDataTable : ReportDataTable<CashInHandShiftReport> {
    companion object {
        const val TAG = "CashInHandDataTable"
    }

    /**
     * Both fields start as null and must be set by the caller. Until priceFormatter is set, the
     * balance cell falls back to the raw value's toString().
     */
    var ecrModel: Model? = null
    var priceFormatter: PriceFormatter? = null

    /**
     * The cell lambdas read priceFormatter and ecrModel each time a cell's text is built, not when
     * the table is constructed, so setting them later still takes effect. A null usedCurrency
     * shows as "null" in the first column and goes to the formatter as "". A null
     * grossInUsedCurrency makes the second column show "null".
     */
    constructor(context: Context) : super(context){
        addColumns(
            DataTable.Column<CashInHandShiftReport>(this, context.getString(R.string.settings_currencies_currency)).text { "${it.usedCurrency}" },
            DataTable.Column<CashInHandShiftReport>(this, context.getString(R.string.cash_balance_title)).text { it.grossInUsedCurrency?.let { gross -> priceFormatter?.currencyFormattedText(gross, ecrModel, it.usedCurrency?:"") } ?: it.grossInUsedCurrency.toString() },

        )
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        addColumns(
            DataTable.Column<CashInHandShiftReport>(this, context.getString(R.string.settings_currencies_currency)).text { "${it.usedCurrency}" },
            DataTable.Column<CashInHandShiftReport>(this, context.getString(R.string.cash_balance_title)).text { it.grossInUsedCurrency?.let { gross -> priceFormatter?.currencyFormattedText(gross, ecrModel, it.usedCurrency?:"") } ?: it.grossInUsedCurrency.toString() },
        )
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        addColumns(
            DataTable.Column<CashInHandShiftReport>(this, context.getString(R.string.settings_currencies_currency)).text { "${it.usedCurrency}" },
            DataTable.Column<CashInHandShiftReport>(this, context.getString(R.string.cash_balance_title)).text { it.grossInUsedCurrency?.let { gross -> priceFormatter?.currencyFormattedText(gross, ecrModel, it.usedCurrency?:"") } ?: it.grossInUsedCurrency.toString() },
        )
    }
}
