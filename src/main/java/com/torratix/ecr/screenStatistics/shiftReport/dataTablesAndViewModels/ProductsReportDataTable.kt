/*
 * Builds a four-column table of per-product shift reports: name, quantity, unit price and gross
 * sum, with quantity and sum totals in the footer row. Unlike the payment-method table, the
 * columns are added in the onCreateColumns override rather than in the constructors. The cell text
 * reads priceFormatter and ecrModel at the moment each lambda runs.
 */
package com.torratix.ecr.screenStatistics.shiftReport.dataTablesAndViewModels

import android.content.Context
import android.util.AttributeSet
import com.torratix.ecr.R
import com.torratix.ecr.formatters.PriceFormatter
import com.torratix.ecr.views.datatable.ReportDataTable
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.reports.ShiftProductReport

class ProductsReportDataTable : ReportDataTable<ShiftProductReport> {
    /**
     * Formats both quantities and sums. When it is null, cells show raw toString() values and
     * footers show "-".
     */
    var priceFormatter: PriceFormatter? = null
    var ecrModel: Model? = null

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)

    /**
     * Quantity goes through getIntegerSpannableString and the sum goes through
     * defaultCurrencyFormattedText. grossBaseItemRate is shown with toString() only, and its
     * column sets no footer text.
     */
    override fun onCreateColumns() {
        addColumns(
                Column<ShiftProductReport>(context.getString(R.string.product)).text { it.productName.toString() }.footerRowText { context.getString(R.string.total) },
                Column<ShiftProductReport>(context.getString(R.string.quantity)).text { it.quantity?.let { priceFormatter?.getIntegerSpannableString(it) } ?: it.quantity.toString() }.footerRowText { footerRowEntity?.quantity?.let { priceFormatter?.getIntegerSpannableString(it) } ?: "-" },
                Column<ShiftProductReport>(context.getString(R.string.unit_price)).text { it.grossBaseItemRate.toString() },
                Column<ShiftProductReport>(context.getString(R.string.sum)).text { it.grossProductSum?.let { priceFormatter?.defaultCurrencyFormattedText(it, ecrModel) } ?: it.grossProductSum.toString() }.footerRowText { footerRowEntity?.grossProductSum?.let { priceFormatter?.defaultCurrencyFormattedText(it, ecrModel) } ?: "-" }
        )
    }

    companion object {
        const val TAG = "ProductsReportDataTable"
    }
}
