/*
 * Lays out a pre-receipt, which is labelled as not a tax document, as text for a POS printer,
 * using the row builder and helpers inherited from PosJobCommon. All the work runs in the
 * constructor: the header, then the body, then trailing blank lines, and finally finalizeText()
 * stores the result in text, so a job is ready to print as soon as it exists. The body keeps a
 * fixed order: receipt info, item lines, fee accumulation, then the total with an optional euro
 * breakdown, then the fee summary. Labels come from a context localized to the print data's
 * default locale.
 */
package com.torratix.ecr.cro.printing.prereceipt

import android.content.Context
import android.util.Log
import com.torratix.ecr.Application
import com.torratix.ecr.FormatterRegistry
import com.torratix.ecr.cro.R
import com.torratix.ecr.cro.fiscalization.model.FeeType
import com.torratix.ecr.cro.printing.PosJobCommon
import com.torratix.ecr.formatters.DateFormats
import com.torratix.ecr.utils.LocalizedContext
import com.torratix.ecrmodel.config.sections.CompanyConfigSection
import com.torratix.ecrmodel.entity.printer.PrinterEntity
import com.torratix.ecrmodel.entity.receipt.ReceiptEntity
import com.torratix.ecrmodel.entity.receiptline.ReceiptLineEntity
import com.torratix.ecrmodel.print.jobs.EscPrintBuilderRow
import com.torratix.ecrmodel.print.jobs.PreReceiptPrintData
import java.math.BigDecimal

class PreReceiptPrintJob(
    context: Context,
    printData: PreReceiptPrintData,
    printerEntity: PrinterEntity,
    formatters: FormatterRegistry
) :
    PosJobCommon(
        printerEntity,
        formatters,
        context,
    ) {

    companion object {
        const val TAG = "PreReceiptPrintJob"
    }

    /**
     * Order matters here: finalizeText() must run last, because rows added to printBuilder after
     * it would not reach text.
     */
    init {
        // Shadows the constructor parameter so every getString in the body uses the print data's
        // locale rather than the device locale.
        val context = LocalizedContext(context, printData.defaultLocale)
        prepareHeader(printData.order, printData.company)
        prepareBody(context, printData.order, printData.receiptLines, printData.username, printData.baseCurrency)
        printBuilder.newline(3)
        text = finalizeText()
    }

    private fun prepareHeader(receipt: ReceiptEntity, company: CompanyConfigSection) {
        // Falls back from the fiscal metadata's companyName to the configured company name, then
        // to "-" when both are null.
        val storeName = (receipt.fisc_meta?.get("companyName") ?: company.name) ?: "-"

        printBuilder.newline()
            .addRow(
                storeName.toString(),
                align = EscPrintBuilderRow.Align.CENTER
            )
            .newline()
    }

    private fun prepareBody(
        context: Context,
        receipt: ReceiptEntity,
        receiptLines: List<ReceiptLineEntity>,
        username: String?,
        baseCurrencyCode: String?
    ) {
        prepareReceiptInfo(context, receipt, username)
        var euroCurrency: CurrencyInfo? = null
        addBlockSeparator()
        prepareItemBreakdown(context, receiptLines)
        addBlockSeparator()
        // Filled by addToFees while walking the lines and printed by prepareFees only after the
        // total.
        val feeTotals = HashMap<String, FeeType>()
        var totalWithoutFees = BigDecimal.ZERO
        receiptLines.forEach {
            totalWithoutFees += it.quantity?.let { q -> it.grossUnitPrice?.times(q) } ?: BigDecimal.ZERO
            addToFees(context, it, feeTotals)
        }
        val baseCurrencySymbol =
            baseCurrencyCode?.let { (context.applicationContext as? Application)?.ecrModel?.currenciesManager?.getFromCode(it) }?.symbol
        // Without a symbol the method returns here, so the total, euro breakdown and fees are left
        // off while the header and item lines still print.
        if (baseCurrencySymbol.isNullOrBlank()) {
            Log.e(TAG, "Base currency symbol is null")
            return
        }

        if (shouldAddEuroBreakdown(baseCurrencySymbol, ""))
            euroCurrency = getEuroInfo(receipt.total)

        prepareReceiptTotal(context, receipt.total, baseCurrencySymbol, euroCurrency)
        prepareFees(feeTotals)

    }

    private fun prepareReceiptInfo(context: Context, receipt: ReceiptEntity, username: String?) {
        // A missing seller or open receipt number prints as an empty value instead of failing.
        val seller = username ?: ""
        val time = getFormattedDate(receipt.createdAt, DateFormats.DATETIME)
        val documentNumber = receipt.openReceiptNumber ?: ""
        val receiptPurpose = context.getString(R.string.print_label_pre_receipt)
        val taxSubject = context.getString(R.string.print_label_not_tax_document)
        val sellerString = context.getString(R.string.print_lbl_seller_hr)
        val sequence = context.getString(R.string.print_lbl_receipt_sequence_number_hr)
        printBuilder
            .addRow(receiptPurpose, align = EscPrintBuilderRow.Align.START).newline()
            .addRow(taxSubject, align = EscPrintBuilderRow.Align.START).newline()
            .addTwoColumnRow(sellerString, seller, rightColAlign = EscPrintBuilderRow.Align.START)
            .addRow(time)
            .addTwoColumnRow(sequence, documentNumber, rightColAlign = EscPrintBuilderRow.Align.START)
    }

    private fun prepareItemBreakdown(context: Context, receiptLines: List<ReceiptLineEntity>) {
        val ecrModel =
            (context.applicationContext as Application).ecrModel
        receiptLines.forEach { line ->
            val product = line.journalEntryItem?.productId?.let {
                ecrModel.productProvider.getProductById(it)
            }
            // Lines whose product is returnable are skipped; lines with no product id, or whose
            // product is not found, are still printed.
            if (product?.isReturnable == true) return@forEach
            val itemName = line.description ?: "-"
            val itemMeasureUnit = getSymbolOfMeasureUnit(line)
            val itemPrice = formatters.priceFormatter.formatValue(line.grossUnitPrice)
            val quantity = formatQuantity(line.quantity)
            // The leading space indents the quantity under the item name.
            val quantityLine = " $quantity x $itemPrice"
            val itemValues = getItemPrice(line)
            printBuilder.addRow("$itemName $itemMeasureUnit")
            // With 32 chars per line, " 2 x 5.00" (9) plus "10.00" (5) gives 14, so one two-column
            // row is used; a combined length of 32 or more splits the line, with the amount
            // right-aligned on its own row.
            if (quantityLine.length + itemValues.length >= printBuilder.charsPerLine) {
                printBuilder.addRow(quantityLine).addRow(itemValues, align = EscPrintBuilderRow.Align.END)
            } else
                printBuilder.addTwoColumnRow(quantityLine, itemValues)
            // The discount row appears only when getDiscountValue returns a non-empty string,
            // meaning the discount is non-zero.
            getDiscountValue(line).let { discountValues ->
                if (discountValues.isNotEmpty()) {
                    val discountLabel = context.getString(R.string.print_label_discount_hr)
                    printBuilder.addTwoColumnRow(" $discountLabel", discountValues)
                }
            }
        }
    }

    private fun getItemPrice(receiptLine: ReceiptLineEntity): String {
        // A null quantity counts as one; a null grossUnitPrice leaves amount null, and it is
        // passed to the formatter as is.
        val amount = receiptLine.grossUnitPrice?.times(receiptLine.quantity ?: BigDecimal.ONE)
        return formatters.priceFormatter.formatValue(amount)
    }

    private fun getDiscountValue(receiptLine: ReceiptLineEntity): String {
        val afterDiscount = receiptLine.grossUnitPrice?.times(receiptLine.quantity ?: BigDecimal.ONE)
        // The line price minus gross × quantity, e.g. price 8.00 with 2 × 5.00 gives -2.00.
        val discountAmount = receiptLine.price?.subtract(afterDiscount)
        // compareTo ignores scale, so 0.00 and 0 both yield an empty string; a null amount is not
        // treated as zero and goes to the formatter.
        return if (discountAmount?.compareTo(BigDecimal.ZERO) == 0) "" else formatters.priceFormatter.formatValue(discountAmount)
    }

    private fun prepareReceiptTotal(
        context: Context,
        receiptTotal: BigDecimal?,
        baseCurrencySymbol: String,
        euroCurrency: CurrencyInfo?
    ) {
        val receiptTotalValue = formatters.priceFormatter.formatValue(receiptTotal)
        val totalTitle = context.getString(R.string.print_lbl_total_hr)
        val totalSummary =
            appendCurrency(receiptTotalValue, baseCurrencySymbol)
        printBuilder.addTwoColumnRow(totalTitle, totalSummary)
        // The euro breakdown is printed under the total only when prepareBody obtained euro info.
        euroCurrency?.let {
            val exchangeRateLabel = context.getString(R.string.print_label_exchange_rate)
            addCurrencyBreakdown(euroCurrency, totalTitle, exchangeRateLabel, baseCurrencySymbol)
        }
    }
}
