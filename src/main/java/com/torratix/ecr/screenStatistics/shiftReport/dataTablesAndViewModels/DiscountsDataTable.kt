/*
 * Shows discount shift-report rows as a two-column table of discount type and base-currency
 * discount amount, with a footer row labelled as the total. Each of the three View constructors
 * registers the same two columns through addColumns, so the table looks the same whether it is
 * built in code or inflated from XML. The amount cells read priceFormatter and ecrModel each time
 * they are rendered, so the host can set them after construction.
 */
package com.torratix.ecr.screenStatistics.shiftReport.dataTablesAndViewModels

import android.content.Context
import android.util.AttributeSet
import com.torratix.ecr.R
import com.torratix.ecr.formatters.PriceFormatter
import com.torratix.ecr.views.datatable.ReportDataTable
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.reports.DiscountShiftReport

class DiscountsDataTable : ReportDataTable<DiscountShiftReport> {

    constructor(context: Context) : super(context) {
        addColumns(
            Column<DiscountShiftReport>(this, context.getString(R.string.report_discount_type))
                .text { it.discountType.toString() }
                .footerRowText { context.getString(R.string.total) },

            Column<DiscountShiftReport>(this, context.getString(R.string.amount_discount_lbl))
                .text { entity -> entity.discountAmount?.let { priceFormatter?.baseCurrencyFormattedText(it, ecrModel) } ?: entity.discountAmount.toString() }
                .footerRowText { footerRowEntity?.discountAmount?.let { priceFormatter?.baseCurrencyFormattedText(it, ecrModel) } ?: "-" }
        )
    }

    /**
     * Used when the table is inflated from XML.
     */
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        addColumns(
            Column<DiscountShiftReport>(this, context.getString(R.string.report_discount_type))
                .text { it.discountType.toString() }
                .footerRowText { context.getString(R.string.total) },

            Column<DiscountShiftReport>(this, context.getString(R.string.amount_discount_lbl))
                .text { entity -> entity.discountAmount?.let { priceFormatter?.baseCurrencyFormattedText(it, ecrModel) } ?: entity.discountAmount.toString() }
                .footerRowText { footerRowEntity?.discountAmount?.let { priceFormatter?.baseCurrencyFormattedText(it, ecrModel) } ?: "-" }
        )
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        addColumns(
            Column<DiscountShiftReport>(this, context.getString(R.string.report_discount_type))
                .text { it.discountType.toString() }
                .footerRowText { context.getString(R.string.total) },

            Column<DiscountShiftReport>(this, context.getString(R.string.amount_discount_lbl))
                .text { entity -> entity.discountAmount?.let { priceFormatter?.baseCurrencyFormattedText(it, ecrModel) } ?: entity.discountAmount.toString() }
                .footerRowText { footerRowEntity?.discountAmount?.let { priceFormatter?.baseCurrencyFormattedText(it, ecrModel) } ?: "-" }
        )
    }

    /**
     * The amount lambdas read this each time they run, and pass ecrModel along with each amount to
     * baseCurrencyFormattedText.
     */
    var priceFormatter: PriceFormatter? = null
    var ecrModel: Model? = null

    companion object {
        const val TAG = "CashInHandDataTable"
    }
}
