/*
 * Shows deposit report rows as a table with three columns: date and time, user name and gross
 * amount. All three constructors add the same columns, so the view gets the same layout whichever
 * one it is inflated through. Each cell's text comes from a lambda that reads ecrModel,
 * priceFormatter and dateFormatter when a row is rendered, not at construction. Those fields can
 * therefore be assigned after the view is created, but they need to be set before rows are shown
 * for their values to take effect.
 */
package com.torratix.ecr.screenStatistics.shiftReport.dataTablesAndViewModels

import android.content.Context
import android.util.AttributeSet
import com.torratix.ecr.R
import com.torratix.ecr.formatters.DateFormatter
import com.torratix.ecr.formatters.PriceFormatter
import com.torratix.ecr.views.datatable.DataTable
import com.torratix.ecr.views.datatable.ReportDataTable
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.reports.DepositReport

class DepositDataTable: ReportDataTable<DepositReport> {

    /**
     * Handed to the price formatter together with each deposit amount when the gross cell is
     * built.
     */
    var ecrModel: Model? = null
    var priceFormatter: PriceFormatter? = null
    var dateFormatter: DateFormatter? = null

    constructor(context: Context): super(context) {
        addColumns(
            DataTable.Column<DepositReport>(context.getString(R.string.print_date_time))
                .text {
                    // A row with no time shows the dash string in place of a formatted date.
                    it.time?.let {
                        dateFormatter?.formatShortDateTime(context, it).toString()
                    } ?: context.getString(R.string.dash)
                },
            DataTable.Column<DepositReport>(context.getString(R.string.print_lbl_user_name))
                .text { it.username ?: context.getString(R.string.dash) },
            DataTable.Column<DepositReport>(context.getString(R.string.gross))
                .text {
                    // If the deposit is null, or the price formatter is unset or returns null, the
                    // elvis falls back to the deposit's own toString text.
                    it.deposit?.let { priceFormatter?.defaultCurrencyFormattedText(it, ecrModel) } ?:
                    it.deposit.toString()
                })
    }

    /**
     * Used for XML inflation and builds the same three columns as the single-argument constructor.
     */
    constructor(context: Context, attrs: AttributeSet): super(context, attrs) {
        addColumns(
            DataTable.Column<DepositReport>(context.getString(R.string.print_date_time))
                .text {
                    it.time?.let {
                        dateFormatter?.formatShortDateTime(context, it).toString()
                    } ?: context.getString(R.string.dash)
                },
            DataTable.Column<DepositReport>(context.getString(R.string.print_lbl_user_name))
                .text { it.username ?: context.getString(R.string.dash) },
            DataTable.Column<DepositReport>(context.getString(R.string.gross))
                .text {
                    it.deposit?.let { priceFormatter?.defaultCurrencyFormattedText(it, ecrModel) } ?:
                    it.deposit.toString()
                })
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int): super(context, attrs, defStyle) {
        addColumns(
            DataTable.Column<DepositReport>(context.getString(R.string.print_date_time))
                .text {
                    it.time?.let {
                        dateFormatter?.formatShortDateTime(context, it).toString()
                    } ?: context.getString(R.string.dash)
                },
            DataTable.Column<DepositReport>(context.getString(R.string.print_lbl_user_name))
                .text { it.username ?: context.getString(R.string.dash) },
            DataTable.Column<DepositReport>(context.getString(R.string.gross))
                .text {
                    it.deposit?.let { priceFormatter?.defaultCurrencyFormattedText(it, ecrModel) } ?:
                    it.deposit.toString()
                })
    }

    companion object {
        const val TAG = "DepositDataTable"
    }
}
