/*
 * Shows a two-column table of cash-in-hand shift report rows: the currency each row is held in,
 * and its gross balance formatted through Currency.defaultCurrencyFormattedText. The four mutable
 * properties are not used when the columns are built. The cell lambdas read them each time they
 * run, so the caller sets the model, formatter and report period before rows are rendered. All
 * three constructors register the same columns, whichever way the view is created.
 */
package com.torratix.ecr.cro.screenStatistics.shiftReport.dataTablesAndViewModels

import android.content.Context
import android.util.AttributeSet
import com.torratix.ecr.R
import com.torratix.ecr.formatters.PriceFormatter
import com.torratix.ecr.views.datatable.ReportDataTable
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.reports.CashInHandShiftReport
import java.util.Date

class CashInHandDataTableCRO : ReportDataTable<CashInHandShiftReport> {

    companion object {
        const val TAG = "CashInHandDataTable"
    }

    /**
     * These are read only inside the balance lambda. If priceFormatter is null, the formatter call
     * yields null and the cell falls back to the amount's plain toString. A null date is replaced
     * by the current time, so the currency then follows the current year.
     */
    var ecrModel: Model? = null
    var priceFormatter: PriceFormatter? = null
    var startDate : Date? = null
    var endDate : Date? = null

    constructor(context: Context) : super(context) {
        // Inside let, it is the non-null amount; outside let, it is the row. So a null
        // grossInUsedCurrency makes the cell show the text null.
        addColumns(
            Column<CashInHandShiftReport>(context.getString(R.string.settings_currencies_currency))
                .text { it.usedCurrency.toString() },
            Column<CashInHandShiftReport>(context.getString(R.string.cash_balance_title))
                .text { it.grossInUsedCurrency?.let {
                    //Switching from kn currency to eur/
                    Currency.defaultCurrencyFormattedText(it, ecrModel, startDate ?: Date(), endDate ?: Date(), priceFormatter) } ?: it.grossInUsedCurrency.toString()
                } //TODO: add localized currency
        )
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs){
        addColumns(
            Column<CashInHandShiftReport>(context.getString(R.string.settings_currencies_currency))
                .text { it.usedCurrency.toString() },
            Column<CashInHandShiftReport>(context.getString(R.string.cash_balance_title))
                .text { it.grossInUsedCurrency?.let {
                    //Switching from kn currency to eur/
                    Currency.defaultCurrencyFormattedText(it, ecrModel, startDate ?: Date(), endDate ?: Date(), priceFormatter) } ?: it.grossInUsedCurrency.toString()
                } //TODO: add localized currency
        )
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle){
        addColumns(
            Column<CashInHandShiftReport>(context.getString(R.string.settings_currencies_currency))
                .text { it.usedCurrency.toString() },
            Column<CashInHandShiftReport>(context.getString(R.string.cash_balance_title))
                .text { it.grossInUsedCurrency?.let {
                    //Switching from kn currency to eur/
                    Currency.defaultCurrencyFormattedText(it, ecrModel, startDate ?: Date(), endDate ?: Date(), priceFormatter) } ?: it.grossInUsedCurrency.toString()
                } //TODO: add localized currency
        )
    }
}
