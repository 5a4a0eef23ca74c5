/*
 * Builds the text of a price-change overview printout as soon as an instance is constructed. The
 * init block appends a header, one block per changed product and a footer to the inherited
 * printBuilder, then stores the result of finalizeText() in text. All labels come from a context
 * localized to the print data's default locale. The three prepare steps append to the same
 * builder, so their call order is the order on paper, and text must be assigned only after all of
 * them.
 */
package com.torratix.ecr.cro.printing.priceChange

import android.content.Context

import com.torratix.ecr.FormatterRegistry
import com.torratix.ecr.cro.R
import com.torratix.ecr.cro.printing.PosJobCommon
import com.torratix.ecr.cro.screenStatistics.shiftReport.dataTablesAndViewModels.Currency
import com.torratix.ecr.formatters.DateFormats
import com.torratix.ecr.screenStatistics.priceChangeOverview.PriceChangeRowEntity
import com.torratix.ecr.utils.DateUtils
import com.torratix.ecr.utils.LocalizedContext
import com.torratix.ecrmodel.config.sections.CompanyConfigSection
import com.torratix.ecrmodel.config.sections.EstablishmentConfigSection
import com.torratix.ecrmodel.entity.printer.PrinterEntity
import com.torratix.ecrmodel.print.jobs.EscPrintBuilderRow
import com.torratix.ecrmodel.print.jobs.PriceChangePrintData

class PriceChangePrintJob(
    context: Context,
    printData: PriceChangePrintData,
    printerEntity: PrinterEntity,
    formatters: FormatterRegistry
) : PosJobCommon(printerEntity, formatters, context) {

    init {
        // Every label below is read through this context rather than the caller's, so the printout
        // follows printData.defaultLocale and not the device language.
        val localizedContext =
            LocalizedContext(context, printData.defaultLocale)
        prepareHeader(localizedContext, printData.company, printData.establishment) // HEADER
        preparePriceChangeItems(localizedContext, printData.priceChangeItems) // CHANGED ITEMS
        prepareFooter(localizedContext) // FOOTER
        // Assigned last: rows appended to printBuilder after this point would not reach text.
        text = finalizeText()
    }

    /**
     * Expects a list whose elements are PriceChangeRowEntity, despite the List<Any>? type. Each
     * entry prints as a name row followed by six label/value rows and two blank lines.
     */
    private fun preparePriceChangeItems(context: Context, priceChangeItems: List<Any>?) {
        printBuilder.newline() // Blank line
        printBuilder.addRow(
            context.getString(R.string.print_lbl_products_hr),
            align = EscPrintBuilderRow.Align.START
        )
        addBlockSeparator()

        (priceChangeItems as MutableList<PriceChangeRowEntity>).forEach { item ->
            val blkProductName = item.productName
            // Uses the same DATETIME format as the header timestamp, so the change time and the
            // print time read alike.
            val blkDate = item.createdAt.let { getFormattedDate(it, DateFormats.DATETIME) }
            val blkPriceChangeReceipt = context.getString(R.string.price_change_receipt)
            // A missing warehouse document name means the change was entered by hand, so the
            // manual label is shown instead.
            val blkDocumentName = item.warehouseDocumentName
                ?: context.getString(R.string.print_lbl_price_change_manual_hr)
            // Only an explicit true picks the receipt label; false and null both fall back to the
            // document name or the manual label.
            val blkPriceChangeDoc =
                if (item.isFromOrder == true) blkPriceChangeReceipt else blkDocumentName

            // Buying and selling pairs are judged independently with structural equality. For
            // example, buying 10.00→10.00 and selling 12.00→13.50 prints dashes for both buying
            // rows but real values for both selling rows. Two nulls count as unchanged.
            val isBuyingPriceChanged = item.oldBuyingPrice != item.newBuyingPrice
            val isSellingPriceChanged = item.oldSellingPrice != item.newSellingPrice

            val blkOldBuyingPrice =
                formatters.priceFormatter.formatValue(item.oldBuyingPrice)
            val blkNewBuyingPrice =
                formatters.priceFormatter.formatValue(item.newBuyingPrice)
            val blkOldSellingPrice =
                formatters.priceFormatter.formatValue(item.oldSellingPrice)
            val blkNewSellingPrice =
                formatters.priceFormatter.formatValue(item.newSellingPrice)

            // A null currency code is replaced by an empty string before the symbol lookup.
            val blkOldBuyingCurrency = Currency.getCurrencySymbol(item.oldBuyingCurrency ?: "")
            val blkNewBuyingCurrency = Currency.getCurrencySymbol(item.newBuyingCurrency ?: "")
            val blkOldSellingCurrency = Currency.getCurrencySymbol(item.oldSellingCurrency ?: "")
            val blkNewSellingCurrency = Currency.getCurrencySymbol(item.newSellingCurrency ?: "")

            // Unchanged prices are shown as a dash, still followed by the currency symbol
            val newBuyingPriceDisplay =
                if (isBuyingPriceChanged) blkNewBuyingPrice else "–"
            val oldBuyingPriceDisplay =
                if (isBuyingPriceChanged) blkOldBuyingPrice else "–"
            val newSellingPriceDisplay =
                if (isSellingPriceChanged) blkNewSellingPrice else "–"
            val oldSellingPriceDisplay =
                if (isSellingPriceChanged) blkOldSellingPrice else "–"

            // Rows are added in a fixed order: product name, date, source document, old buying,
            // new buying, old selling, new selling.
            printBuilder.addRow(
                blkProductName.toString(),
                align = EscPrintBuilderRow.Align.START
            )
            printBuilder.addTwoColumnRow(
                context.getString(R.string.print_lbl_datetime),
                blkDate,
                rightColAlign = EscPrintBuilderRow.Align.END
            )
            printBuilder.addTwoColumnRow(
                context.getString(R.string.print_lbl_price_change_incoming_receipt_hr),
                blkPriceChangeDoc,
                rightColAlign = EscPrintBuilderRow.Align.END
            )
            printBuilder.addTwoColumnRow(
                context.getString(R.string.print_lbl_price_change_old_buying_price_hr),
                "$oldBuyingPriceDisplay $blkOldBuyingCurrency",
                rightColAlign = EscPrintBuilderRow.Align.END
            )
            printBuilder.addTwoColumnRow(
                context.getString(R.string.print_lbl_price_change_new_buying_price_hr),
                "$newBuyingPriceDisplay $blkNewBuyingCurrency",
                rightColAlign = EscPrintBuilderRow.Align.END
            )
            printBuilder.addTwoColumnRow(
                context.getString(R.string.print_lbl_price_change_old_selling_price_hr),
                "$oldSellingPriceDisplay $blkOldSellingCurrency",
                rightColAlign = EscPrintBuilderRow.Align.END
            )
            printBuilder.addTwoColumnRow(
                context.getString(R.string.print_lbl_price_change_new_selling_price_hr),
                "$newSellingPriceDisplay $blkNewSellingCurrency",
                rightColAlign = EscPrintBuilderRow.Align.END
            )

            // Two blank lines separate product blocks; the last block is also followed by them,
            // before the footer.
            printBuilder.newline()
            printBuilder.newline()
        }
    }

    /**
     * Prints the title, company details, the establishment and POS marks when present, and the
     * time of printing.
     */
    private fun prepareHeader(
        context: Context,
        company: CompanyConfigSection,
        establishmentConfig: EstablishmentConfigSection
    ) {
        val datetime = context.getString(R.string.print_lbl_datetime)
        val establishmentMark = context.getString(R.string.print_lbl_establishment_mark_hr)
        val posMark = context.getString(R.string.print_lbl_pos_mark_hr)

        val establishmentMarkValue = establishmentConfig.establishmentMark
        val posMarkValue = establishmentConfig.posMark

        printBuilder.newline()
        printBuilder.addRow(
            context.getString(R.string.print_lbl_price_change_overview_hr),
            align = EscPrintBuilderRow.Align.START
        )
        printBuilder.newline()
        prepareCompanyInfo(null, company, establishmentConfig, false, false)

        // Each mark row appears only when its configured value is non-null, so either row can be
        // missing from the header.
        if (establishmentMarkValue != null) {
            printBuilder.addTwoColumnRow(
                establishmentMark.toString(),
                establishmentMarkValue.toString(),
                leftWidth = establishmentMark.length.toLong(),
                rightColAlign = EscPrintBuilderRow.Align.START
            )
        }
        if (posMarkValue != null) {
            printBuilder.addTwoColumnRow(
                posMark.toString(),
                posMarkValue.toString(),
                rightColAlign = EscPrintBuilderRow.Align.START
            )
        }
        // This is the moment of printing, not of any price change; per-item change times come from
        // createdAt.
        val timestamp = getFormattedDate(DateUtils.now(), DateFormats.DATETIME)
        printBuilder.addTwoColumnRow(
            datetime.toString(),
            timestamp,
            rightColAlign = EscPrintBuilderRow.Align.START
        )
    }

    /**
     * Adds a blank line, then the footer message and the footer URL as centred rows.
     */
    private fun prepareFooter(context: Context) {
        val printFooterMessage = context.getString(R.string.print_footer_message)
        val printFooterUrl = context.getString(R.string.print_footer_url_hr)

        printBuilder.newline()
        printBuilder.addRow(printFooterMessage, align = EscPrintBuilderRow.Align.CENTER)
        printBuilder.addRow(printFooterUrl, align = EscPrintBuilderRow.Align.CENTER)
    }

    companion object {
        /**
         * Log tag for this class.
         */
        const val TAG = "PriceChangePrintJob"
    }
}
