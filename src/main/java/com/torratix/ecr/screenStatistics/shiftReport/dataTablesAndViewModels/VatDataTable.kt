/*
 * Shows VAT shift report rows as a four-column table: VAT group label, net, VAT and gross, with a
 * footer row for totals. Each of the three view constructors registers the same columns, so any
 * change to a column must be made in all three. Amount cells read priceFormatter and ecrModel each
 * time their text is built, not at construction. A caller can therefore set both after creating
 * the view, and any row rendered while priceFormatter is null shows "-" in its amount cells.
 */
package com.torratix.ecr.screenStatistics.shiftReport.dataTablesAndViewModels

import android.content.Context
import android.util.AttributeSet
import com.torratix.ecr.R
import com.torratix.ecr.formatters.PriceFormatter
import com.torratix.ecr.views.datatable.ReportDataTable
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.reports.VatShiftReport

open class VatDataTable : ReportDataTable<VatShiftReport> {

    companion object {
        const val TAG = "VatReportDataTable"
    }

    /**
     * Starts as null. While it stays null, the safe call yields null in every amount cell and
     * amount footer, which then fall back to "-".
     */
    var priceFormatter: PriceFormatter? = null
    /**
     * Passed to the formatter unchanged with each amount, even while it is null.
     */
    var ecrModel: Model? = null

    constructor(context: Context) : super(context){

        // The order of arguments here is the display order of the columns.
        addColumns(

            // Vat label column
            Column<VatShiftReport>(context.getString(R.string.vat_group))
                .text { it.label ?: "-" }
                .footerRowText { context.getString(R.string.total) },

            // Net price column
            Column<VatShiftReport>(context.getString(R.string.net))
                .text { it.net?.let { priceFormatter?.defaultCurrencyFormattedText(it, ecrModel) } ?: "-" }
                .footerRowText {
                    // Footer cells read footerRowEntity from the base table, not the row passed to
                    // text. If that entity is null, or its net is null, the footer shows "-".
                    footerRowEntity?.net?.let { priceFormatter?.defaultCurrencyFormattedText(it, ecrModel) } ?: "-"
                },

            // Vat price column
            Column<VatShiftReport>(context.getString(R.string.vat))
                .text { it.vat?.let { priceFormatter?.defaultCurrencyFormattedText(it, ecrModel) } ?: "-" }
                .footerRowText {
                    // Follows the same fallback as the net footer: a missing entity or missing vat
                    // gives "-".
                    footerRowEntity?.vat?.let { priceFormatter?.defaultCurrencyFormattedText(it, ecrModel) } ?: "-"
                },

            // Gross price column
            Column<VatShiftReport>(context.getString(R.string.gross))
                .text {
                    // A row whose gross is null shows "-" rather than a formatted zero.
                    it.gross?.let { priceFormatter?.defaultCurrencyFormattedText(it, ecrModel) } ?: "-"
                }
                .footerRowText {
                    footerRowEntity?.gross?.let { priceFormatter?.defaultCurrencyFormattedText(it, ecrModel) } ?: "-"
                }
        )
    }

    /**
     * This is the constructor Android layout inflation calls. Its columns must match the code-only
     * constructor, or the table will look different depending on how it was created.
     */
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs){

        addColumns(

            // Vat label column
            Column<VatShiftReport>(context.getString(R.string.vat_group))
                .text { it.label ?: "-" }
                .footerRowText { context.getString(R.string.total) },

            // Net price column
            Column<VatShiftReport>(context.getString(R.string.net))
                .text { it.net?.let { priceFormatter?.defaultCurrencyFormattedText(it, ecrModel) } ?: "-" }
                .footerRowText {
                    // Same footer rule as the first constructor: a null footerRowEntity or null
                    // net shows "-".
                    footerRowEntity?.net?.let { priceFormatter?.defaultCurrencyFormattedText(it, ecrModel) } ?: "-"
                },

            // Vat price column
            Column<VatShiftReport>(context.getString(R.string.vat))
                .text { it.vat?.let { priceFormatter?.defaultCurrencyFormattedText(it, ecrModel) } ?: "-" }
                .footerRowText {
                    footerRowEntity?.vat?.let { priceFormatter?.defaultCurrencyFormattedText(it, ecrModel) } ?: "-"
                },

            // Gross price column
            Column<VatShiftReport>(context.getString(R.string.gross))
                .text {
                    it.gross?.let { priceFormatter?.defaultCurrencyFormattedText(it, ecrModel) } ?: "-"
                }
                .footerRowText {
                    footerRowEntity?.gross?.let { priceFormatter?.defaultCurrencyFormattedText(it, ecrModel) } ?: "-"
                }
        )
    }

    /**
     * This is the style-aware constructor. It repeats the same four columns, so an edit to any
     * column must also be copied here.
     */
    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle){

        addColumns(

            // Vat label column
            Column<VatShiftReport>(context.getString(R.string.vat_group))
                .text { it.label ?: "-" }
                .footerRowText { context.getString(R.string.total) },

            // Net price column
            Column<VatShiftReport>(context.getString(R.string.net))
                .text { it.net?.let { priceFormatter?.defaultCurrencyFormattedText(it, ecrModel) } ?: "-" }
                .footerRowText {
                    footerRowEntity?.net?.let { priceFormatter?.defaultCurrencyFormattedText(it, ecrModel) } ?: "-"
                },

            // Vat price column
            Column<VatShiftReport>(context.getString(R.string.vat))
                .text { it.vat?.let { priceFormatter?.defaultCurrencyFormattedText(it, ecrModel) } ?: "-" }
                .footerRowText {
                    // A null footerRowEntity or null vat gives "-" in this footer cell.
                    footerRowEntity?.vat?.let { priceFormatter?.defaultCurrencyFormattedText(it, ecrModel) } ?: "-"
                },

            // Gross price column
            Column<VatShiftReport>(context.getString(R.string.gross))
                .text {
                    it.gross?.let { priceFormatter?.defaultCurrencyFormattedText(it, ecrModel) } ?: "-"
                }
                .footerRowText {
                    // Same totals lookup for gross: a null footerRowEntity or null gross shows
                    // "-".
                    footerRowEntity?.gross?.let { priceFormatter?.defaultCurrencyFormattedText(it, ecrModel) } ?: "-"
                }
        )
    }

}
