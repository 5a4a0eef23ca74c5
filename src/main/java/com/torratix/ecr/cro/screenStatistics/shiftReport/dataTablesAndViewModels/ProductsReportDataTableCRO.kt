/*
 * Renders a shift's product report as a four-column table of product name, quantity, unit price
 * and sum, with a footer row whose first cell is the total label. Each column holds lambdas for
 * cell text and, in three columns, footer text. These lambdas read the row or footerRowEntity,
 * together with the four mutable properties, at the moment they run. Callers set ecrModel,
 * priceFormatter and the dates on the instance, and money cells pass them to
 * Currency.defaultCurrencyFormattedText.
 */
package com.torratix.ecr.cro.screenStatistics.shiftReport.dataTablesAndViewModels

import android.content.Context
import android.util.AttributeSet
import com.torratix.ecr.R
import com.torratix.ecr.formatters.PriceFormatter
import com.torratix.ecr.views.datatable.DataTable
import com.torratix.ecr.views.datatable.ReportDataTable
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.reports.ShiftProductReport
import java.util.Date

class ProductsReportDataTableCRO : ReportDataTable<ShiftProductReport> {

    /**
     * The column lambdas read these only when they run, so assigning them after construction still
     * changes later cell text; a null date is replaced by a new Date() on each call.
     */
    var ecrModel: Model? = null
    var priceFormatter: PriceFormatter? = null
    var startDate: Date? = null
    var endDate: Date? = null

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)

    override fun onCreateColumns() {
        addColumns(
            DataTable.Column<ShiftProductReport>(this, context.getString(R.string.product)).apply {
                text { "${it.productName}" }
                footerRowText { context.getString(R.string.total) }
            },
            DataTable.Column<ShiftProductReport>(this, context.getString(R.string.quantity)).apply {
                // If priceFormatter is unset, the safe call yields null and the elvis falls back
                // to the raw quantity interpolated as text.
                text { it.quantity?.let { quantity -> priceFormatter?.getSpannableString(quantity) }?: "${it.quantity}" }
                footerRowText { footerRowEntity?.quantity?.let { priceFormatter?.getSpannableString(it) }?: "-" }
            },
            DataTable.Column<ShiftProductReport>(this, context.getString(R.string.unit_price)).apply {
                text { it.grossBaseItemRate?.let { Currency.defaultCurrencyFormattedText(it, ecrModel, startDate?: Date(), endDate?: Date(), priceFormatter) } ?: "-" }
            },
            DataTable.Column<ShiftProductReport>(this, context.getString(R.string.sum)).apply {
                text { it.grossProductSum?.let { Currency.defaultCurrencyFormattedText(it, ecrModel, startDate?: Date(), endDate?: Date(), priceFormatter) } ?: "${it.grossProductSum}" }
                footerRowText { footerRowEntity?.grossProductSum?.let { Currency.defaultCurrencyFormattedText(it, ecrModel, startDate?: Date(), endDate?: Date(), priceFormatter) }?: "-" }
            }
        )
    }

    companion object {
        const val TAG = "ProductsReportDataTable"
    }
}
