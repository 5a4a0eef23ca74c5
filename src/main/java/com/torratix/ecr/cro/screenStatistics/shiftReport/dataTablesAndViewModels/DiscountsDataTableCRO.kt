/*
 * Lists discount shift report rows as a two-column table of discount type and amount, with a
 * footer row for the total. The footer label is the total string. The footer amount is read from
 * footerRowEntity, the footer row held by the base table. Amounts go through
 * Currency.defaultCurrencyFormattedText with optional model, formatter and date range fields,
 * which are read whenever a cell is drawn.
 */
package com.torratix.ecr.cro.screenStatistics.shiftReport.dataTablesAndViewModels

import android.content.Context
import android.util.AttributeSet
import com.torratix.ecr.R
import com.torratix.ecr.formatters.PriceFormatter
import com.torratix.ecr.views.datatable.ReportDataTable
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.reports.DiscountShiftReport
import java.util.Date

/**
 * Report table over DiscountShiftReport entries. Each constructor registers the same two columns,
 * so a column change must be repeated in all three.
 */
class DiscountsDataTableCRO : ReportDataTable<DiscountShiftReport> {

    /**
     * Callers set these fields after construction. A null startDate or endDate becomes the current
     * time on every formatting call, so with neither set the range passed is now to now.
     */
    var ecrModel: Model? = null
    var priceFormatter: PriceFormatter? = null
    var startDate: Date? = null
    var endDate: Date? = null

    companion object {
        const val TAG = "CashInHandDataTable"
    }

    constructor(context: Context) : super(context) {
        // The first column prints discountType through toString and puts the total string in the
        // footer. The second formats each row's discountAmount. Its footer formats
        // footerRowEntity's amount and shows "-" when there is no footer entity or that entity has
        // no amount.
        addColumns(
                Column<DiscountShiftReport>(context.getString(R.string.report_discount_type))
                        .text { it.discountType.toString() }
                        .footerRowText { context.getString(R.string.total) },

                Column<DiscountShiftReport>(context.getString(R.string.amount_discount_lbl))
                        .text { it.discountAmount?.let { amount -> Currency.defaultCurrencyFormattedText(amount, ecrModel, startDate ?: Date(), endDate
                                ?: Date(), priceFormatter) }
                                ?: it.discountAmount.toString() }
                        .footerRowText { footerRowEntity?.discountAmount?.let { amount -> Currency.defaultCurrencyFormattedText(amount, ecrModel, startDate ?: Date(), endDate
                                ?: Date(), priceFormatter) }
                                ?:  "-"}
        )
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        // Same column definitions as the code-only constructor. This one is used when the table is
        // inflated from XML.
        addColumns(
                Column<DiscountShiftReport>(context.getString(R.string.report_discount_type))
                        .text { it.discountType.toString() }
                        .footerRowText { context.getString(R.string.total) },

                Column<DiscountShiftReport>(context.getString(R.string.amount_discount_lbl))
                        .text { it.discountAmount?.let { amount -> Currency.defaultCurrencyFormattedText(amount, ecrModel, startDate ?: Date(), endDate
                                ?: Date(), priceFormatter) }
                                ?: it.discountAmount.toString() }
                        .footerRowText { footerRowEntity?.discountAmount?.let { amount -> Currency.defaultCurrencyFormattedText(amount, ecrModel, startDate ?: Date(), endDate
                                ?: Date(), priceFormatter) }
                                ?:  "-"}
        )
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        // Same columns again, for inflation with a default style attribute.
        addColumns(
                Column<DiscountShiftReport>(context.getString(R.string.report_discount_type))
                        .text { it.discountType.toString() }
                        .footerRowText { context.getString(R.string.total) },

                Column<DiscountShiftReport>(context.getString(R.string.amount_discount_lbl))
                        .text { it.discountAmount?.let { amount -> Currency.defaultCurrencyFormattedText(amount, ecrModel, startDate ?: Date(), endDate
                                ?: Date(), priceFormatter) }
                                ?: it.discountAmount.toString() }
                        .footerRowText { footerRowEntity?.discountAmount?.let { amount -> Currency.defaultCurrencyFormattedText(amount, ecrModel, startDate ?: Date(), endDate
                                ?: Date(), priceFormatter) }
                                ?: "-"}
        )
    }
}
