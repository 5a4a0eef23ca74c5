/*
 * Shows cash movement reports as a two-column table: each entity's username and its gross amount
 * formatted as currency, each column with a footer cell. The columns are built once in init. Their
 * lambdas read priceFormatter and ecrModel only when they run, so values assigned after
 * construction are used by later calls.
 */
package com.torratix.ecr.screenStatistics.shiftReport.dataTablesAndViewModels

import android.content.Context
import android.util.AttributeSet

import com.torratix.ecr.R
import com.torratix.ecr.formatters.PriceFormatter
import com.torratix.ecr.views.datatable.DataTable
import com.torratix.ecr.views.datatable.ReportDataTable
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.reports.CashMovementsReport

class CashMovementsDataTable : ReportDataTable<CashMovementsReport> {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)

    /**
     * Both start null, and the gross column falls back to unformatted text until they are set.
     */
    var priceFormatter: PriceFormatter? = null
    var ecrModel: Model? = null

    init {
        val column1 = DataTable.Column<CashMovementsReport>(this, context.getString(R.string.balance_cash_balance_title))
            .text { entity: CashMovementsReport -> entity.username.toString() }
            .footerRowText { context.getString(R.string.total) }

        val column2 = DataTable.Column<CashMovementsReport>(this, context.getString(R.string.gross))
            .text { entity: CashMovementsReport ->
                entity.gross?.let {
                    // If priceFormatter is unset, let yields null and the elvis falls back to
                    // gross.toString(), so the cell shows the raw number.
                    priceFormatter?.integerDefaultCurrencyFormattedText(it, ecrModel)
                } ?: run { entity.gross.toString() }
            }
            .footerRowText {
                // The footer shows "-" when footerRowEntity, its gross or the formatter is null.
                footerRowEntity?.gross?.let {
                    priceFormatter?.integerDefaultCurrencyFormattedText(it, ecrModel)
                } ?: run { "-" }
            }

        addColumns(column1, column2)
    }

    companion object {
        const val TAG = "CashMovementsDataTable"
    }
}
