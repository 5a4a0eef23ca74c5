/*
 * Builds the printable text of a goods or services book. The constructor first writes a header
 * with the title, company info, establishment and POS marks and the print time. It then writes one
 * block of labelled two-column rows per report entry, followed by the debit and discharge totals
 * and a footer. All of this is appended in order to the one inherited print builder, so the header
 * must come before the items and finalizeText must run last. Labels are read through a localized
 * context built from the print data's default locale.
 */
package com.torratix.ecr.cro.printing.bookOfGoods

import android.content.Context
import android.util.Log

import com.torratix.ecr.Application
import com.torratix.ecr.FormatterRegistry
import com.torratix.ecr.cro.R
import com.torratix.ecr.cro.printing.PosJobCommon
import com.torratix.ecr.formatters.DateFormats
import com.torratix.ecr.utils.DateUtils
import com.torratix.ecr.utils.LocalizedContext
import com.torratix.ecrmodel.bookOfGoods.BookOfGoodsProvider
import com.torratix.ecrmodel.bookOfGoods.BookType
import com.torratix.ecrmodel.config.sections.CompanyConfigSection
import com.torratix.ecrmodel.config.sections.EstablishmentConfigSection
import com.torratix.ecrmodel.entity.printer.PrinterEntity
import com.torratix.ecrmodel.print.jobs.BookOfGoodsPrintData
import com.torratix.ecrmodel.print.jobs.EscPrintBuilderRow

import java.math.BigDecimal
import java.util.Date

/**
 * Renders the set of warehouse book-of-goods events.
 */
class BookOfGoodsPrintJob(
    context: Context,
    printData: BookOfGoodsPrintData,
    printerEntity: PrinterEntity,
    formatters: FormatterRegistry
) : PosJobCommon(printerEntity, formatters, context) {

    companion object {
        const val TAG = "BookPrintJob"
    }

    init {
        // Both preparation steps read their labels through this context, so every string follows
        // the print data's default locale.
        val localCtx = LocalizedContext(context, printData.defaultLocale)
        prepareHeader(localCtx, printData.company, printData.establishment, printData.services)
        prepareBookOfGoodsItems(localCtx, printData.bookItems, printData.startDate, printData.endDate)
        // Runs only after both prepare steps, because it turns everything they appended to the
        // builder into the stored text.
        text = finalizeText()

        Log.d(TAG, "Print book of goods $text")
    }

    /**
     * bookItems must hold BookOfGoodsReport entries, because the loop casts the list to that type.
     * startDate and endDate are used only to ask the price formatter for the currency of the
     * totals.
     */
    private fun prepareBookOfGoodsItems(context: Context, bookItems: List<Any>, startDate: Date, endDate: Date) {
        addBlockSeparator()

        // If the context's application is not an Application, ecrModel stays null and the totals
        // block further down is skipped.
        val application = context.applicationContext as? Application
        val ecrModel = application?.ecrModel

        val strDebitTotal = context.getString(R.string.print_lbl_book_of_goods_debit_total)
        val strDischargeTotal = context.getString(R.string.print_lbl_book_of_goods_discharge_total)

        // Running sums start at zero, and entries with a null debit or discharge add nothing. For
        // example, debits of 10.00, null and 2.50 give a total of 12.50.
        var totalLossDebit: BigDecimal = BigDecimal.ZERO
        var totalLossDischarge: BigDecimal = BigDecimal.ZERO

        for (item in bookItems as MutableList<BookOfGoodsProvider.BookOfGoodsReport>) {
            val strDate = context.getString(R.string.print_lbl_book_of_goods_date)
            val strTypeOfDocument = context.getString(R.string.print_lbl_book_of_goods_name)
            val strDebit = context.getString(R.string.print_lbl_book_of_goods_debit)
            val strDischarge = context.getString(R.string.print_lbl_book_of_goods_discharge)
            val strProductName = context.getString(R.string.print_lbl_product_name)
            val strProductCount = context.getString(R.string.print_lbl_product_qty)
            val strFeeTitle = context.getString(R.string.print_lbl_fee)

            val strDateValue: String = getFormattedDate(item.date, DateFormats.DATE_LONG)

            // Document type
            printBuilder.addTwoColumnRow(strTypeOfDocument, getDocumentNameByType(item.type, context),
                    rightColAlign = EscPrintBuilderRow.Align.END)

            // Date
            printBuilder.addTwoColumnRow(strDate, strDateValue,
                rightColAlign = EscPrintBuilderRow.Align.END)

            // Product name and quantity rows appear only for entries that carry those values, so
            // document-level entries print without them.
            if (item.productName != null) {
                printBuilder.addTwoColumnRow(strProductName, item.productName ?: "",
                    rightColAlign = EscPrintBuilderRow.Align.END)
            }

            if (item.productQuantity != null) {
                printBuilder.addTwoColumnRow(strProductCount, formatters.priceFormatter.formatValue(item.productQuantity),
                    rightColAlign = EscPrintBuilderRow.Align.END)
            }

            // The fee row is left out when the fee is null or equal to ZERO.
            if (item.fee != null && item.fee != BigDecimal.ZERO) {
                printBuilder.addTwoColumnRow(strFeeTitle, formatters.priceFormatter.formatValue(item.fee),
                    rightColAlign = EscPrintBuilderRow.Align.END)
            }

            // Debit and discharge rows are written for every entry, even when the value is null,
            // so each block keeps the same closing rows.
            printBuilder.addTwoColumnRow(strDebit, formatters.priceFormatter.formatValue(item.debit),
                rightColAlign = EscPrintBuilderRow.Align.END)

            printBuilder.addTwoColumnRow(strDischarge, formatters.priceFormatter.formatValue(item.discharge),
                rightColAlign = EscPrintBuilderRow.Align.END)

            // A blank line separates one entry's block from the next.
            printBuilder.newline()

            item.debit?.let { totalLossDebit = totalLossDebit.add(it) }
            item.discharge?.let { totalLossDischarge = totalLossDischarge.add(it) }
        }

        addBlockSeparator()

        // Totals print only if the model finds a symbol for the currency the formatter reports for
        // this period. Otherwise both total rows are omitted, but the blank lines and the footer
        // still print.
        val currency = formatters.priceFormatter.getCurrency(startDate, endDate)
        val currencySymbol = ecrModel?.currenciesManager?.getFromCode(currency)?.symbol
        if (currencySymbol != null) {
            val strFormattedDebitValue = appendCurrency(formatters.priceFormatter.formatValue(totalLossDebit), currencySymbol)
            printBuilder.addTwoColumnRow(strDebitTotal, strFormattedDebitValue,
                rightColAlign = EscPrintBuilderRow.Align.END)

            val strFormattedDischargeValue = appendCurrency(formatters.priceFormatter.formatValue(totalLossDischarge), currencySymbol)
            printBuilder.addTwoColumnRow(strDischargeTotal, strFormattedDischargeValue,
                rightColAlign = EscPrintBuilderRow.Align.END)
        }
        printBuilder.newline()
        printBuilder.newline()

        // The footer is written here, at the end of the item section, so it follows the totals.
        val footer = context.getString(R.string.print_footer_url_hr)
        printBuilder.addRow(footer, align = EscPrintBuilderRow.Align.CENTER)
        printBuilder.newline()

        printBuilder.newline()
    }

    /**
     * isService picks the service-book title instead of the goods-book title. Everything else in
     * the header is the same for both.
     */
    private fun prepareHeader(context: Context, company: CompanyConfigSection, establishment: EstablishmentConfigSection, isService: Boolean) {
        val strDateTime = context.getString(R.string.print_lbl_datetime)
        val strEstablishmentMark = context.getString(R.string.print_lbl_establishment_mark_hr)
        val strPosMark = context.getString(R.string.print_lbl_pos_mark_hr)
        val strTitle = if (isService) context.getString(R.string.print_lbl_book_of_service_title) else context.getString(R.string.print_lbl_book_of_goods_title)

        printBuilder
            .newline()
            .addRow(strTitle, align = EscPrintBuilderRow.Align.CENTER)
            .newline()
        // Company details go between the title and the establishment and POS marks.
        prepareCompanyInfo(null, company, establishment, false, false)

        val establishmentMark = establishment.establishmentMark
        val posMark = establishment.posMark

        // Each mark row is printed only when the establishment has that mark set.
        if (establishmentMark != null)
            printBuilder.addTwoColumnRow(strEstablishmentMark, establishmentMark.toString(), strEstablishmentMark.length.toLong(), rightColAlign = EscPrintBuilderRow.Align.START)
        if (posMark != null)
            printBuilder.addTwoColumnRow(strPosMark, posMark.toString(), rightColAlign = EscPrintBuilderRow.Align.START)

        // This is the moment the job is built, not the start or end of the reported period.
        val strDateTimeValue = getFormattedDate(DateUtils.now(), DateFormats.DATETIME)
        printBuilder.addTwoColumnRow(strDateTime, strDateTimeValue,
            rightColAlign = EscPrintBuilderRow.Align.END)
    }

    /**
     * Matches the stored type string against BookType constant names. A null or unmatched type
     * returns an empty string, so the document-type row prints with a blank value.
     */
    private fun getDocumentNameByType(type: String?, context: Context) : String {
        return when (type) {
            BookType.INCOMING_RECEIPT.name ->
                context.getString(R.string.print_incoming_receipt_title)
            BookType.WRITE_OFF_GOODS.name ->
                context.getString(R.string.print_write_off_title)
            BookType.RETURN_INCOMING_RECEIPT.name ->
                context.getString(R.string.print_return_incoming_receipt_title)
            BookType.INVENTORY.name ->
                context.getString(R.string.print_inventory_title)
            BookType.DAILY_SUM.name ->
                context.getString(R.string.print_lbl_daily_revenue)
            BookType.DISCOUNTS.name ->
                context.getString(R.string.print_book_discounts_hr)
            BookType.PRICE_CHANGE.name ->
                context.getString(R.string.print_price_change_title)
            BookType.TRANSFORMATION.name ->
                context.getString(R.string.print_lbl_transformation_hr)
            else ->
                ""
        }
    }

    private fun prepareFooter(context: Context) {
        val footer = context.getString(R.string.print_footer_url_hr)
        printBuilder.addRow(footer, align = EscPrintBuilderRow.Align.CENTER)
    }
}
