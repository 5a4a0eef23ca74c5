/*
 * Builds the printer text of a receipt in the constructor. init runs the sections in print order,
 * each appending rows to the inherited printBuilder, and finalizeText then turns those rows into
 * text, so the order of the calls fixes the layout of the printout. Values come from
 * ReceiptPrintData, and the receipt's fisc_meta map supplies the stored marks and fiscal codes.
 * Amounts go through the shared price formatter followed by the base currency symbol.
 */
package com.torratix.ecr.cro.printing.receipt

import android.content.Context
import android.util.Log
import com.torratix.ecr.FormatterRegistry
import com.torratix.ecr.cro.R
import com.torratix.ecr.cro.fiscalization.model.FeeType
import com.torratix.ecr.cro.printing.PosJobCommon
import com.torratix.ecr.formatters.DateFormats
import com.torratix.ecr.utils.LocalizedContext
import com.torratix.ecrmodel.entity.printer.PrinterEntity
import com.torratix.ecrmodel.entity.receipt.ReceiptEntity
import com.torratix.ecrmodel.entity.receiptline.ReceiptLineEntity
import com.torratix.ecrmodel.print.jobs.EscPrintBuilderRow
import com.torratix.ecrmodel.print.jobs.ReceiptPrintData
import java.math.BigDecimal

/**
 * The main part of a fiscal receipt printout: company header, receipt data, items, totals, tax
 * breakdown, fees and the fiscal codes (ZKI, JIR). Logo, footer and QR code are separate jobs.
 * The text is built once in init.
 */
class ReceiptPrintJob(
    context: Context,
    printData: ReceiptPrintData,
    printerEntity: PrinterEntity,
    formatters: FormatterRegistry,
    shouldEnlargeTotal: Boolean? = null
) : PosJobCommon(printerEntity, formatters, context, shouldEnlargeTotal) {

    companion object {
        const val TAG = "ReceiptPrintJob"
    }

    init {
        val localizedContext = LocalizedContext(context, printData.defaultLocale)
        val receipt = printData.receipt
        prepareHeader(localizedContext, receipt, printData.company, printData.establishment,
            printData.receiptIsCopy, receipt.printVatId)
        prepareReceiptInfo(localizedContext, printData)
        addBlockSeparator()
        prepareItemBreakdown(localizedContext, printData.receiptLines, receipt.hasPartner)
        addBlockSeparator()
        prepareTotals(localizedContext, printData)
        prepareFiscalCodes(localizedContext, receipt)
        // Called after the last section, so every row appended above is part of the text.
        text = finalizeText()
    }

    private fun prepareReceiptInfo(context: Context, printData: ReceiptPrintData) {
        val receipt = printData.receipt
        // The copy label goes first, centred, ahead of all data rows.
        if (printData.receiptIsCopy) {
            printBuilder.addRow(context.getString(R.string.print_lbl_copy_hr), align = EscPrintBuilderRow.Align.CENTER)
                .newline()
        }
        val numberLabel = context.getString(R.string.print_lbl_number_hr)
        val dateTimeLabel = context.getString(R.string.print_lbl_receipt_datetime_hr)
        val sellerLabel = context.getString(R.string.print_lbl_seller_hr)
        val paymentLabel = context.getString(R.string.print_payment_label_hr)
        val establishmentMarkLabel = context.getString(R.string.print_lbl_establishment_mark_hr)
        val posMarkLabel = context.getString(R.string.print_lbl_pos_mark_hr)

        // A receipt without a closed number still gets the row, printed with "-".
        printBuilder.addTwoColumnRow(numberLabel, receipt.closedReceiptNumber ?: "-")
        printBuilder.addTwoColumnRow(dateTimeLabel, getFormattedDate(receipt.closedAt, DateFormats.DATETIME))
        // A blank printName falls back to name. When both are missing, the seller row is left out.
        val seller = receipt.printName?.takeIf { it.isNotBlank() } ?: receipt.name ?: ""
        if (seller.isNotEmpty()) printBuilder.addTwoColumnRow(sellerLabel, seller)
        // Marks stored with the receipt win over the current configuration, as in the header.
        (receipt.fisc_meta?.get("establishmentMark") ?: printData.establishment.establishmentMark)?.let {
            // Any stored value type is printed through toString. When neither source has a mark,
            // the row is left out.
            printBuilder.addTwoColumnRow(establishmentMarkLabel, it.toString())
        }
        (receipt.fisc_meta?.get("posMark") ?: printData.establishment.posMark)?.let {
            printBuilder.addTwoColumnRow(posMarkLabel, it.toString())
        }
        // distinct keeps the first-seen order, so a method used by several payments is listed only
        // once.
        val paymentNames = printData.payments.map { it.paymentMethod }.distinct()
        if (paymentNames.isNotEmpty()) printBuilder.addTwoColumnRow(paymentLabel, paymentNames.joinToString(", "))
        receipt.receiptNote?.takeIf { it.isNotEmpty() }?.let { printBuilder.addRow(it) }
    }

    private fun prepareTotals(context: Context, printData: ReceiptPrintData) {
        val receipt = printData.receipt
        val baseCurrencySymbol = model.currenciesManager.getFromCode(printData.baseCurrency)?.symbol
        // Without a symbol, the whole totals block is skipped: the total, the euro breakdown, the
        // taxes and the fees.
        if (baseCurrencySymbol.isNullOrBlank()) {
            Log.e(TAG, "Base currency symbol is null")
            return
        }
        val totalLabel = context.getString(R.string.print_lbl_total_hr)
        printBuilder.addTwoColumnRow(totalLabel,
            appendCurrency(formatters.priceFormatter.formatValue(receipt.total), baseCurrencySymbol))

        if (shouldAddEuroBreakdown(baseCurrencySymbol, "")) {
            // The breakdown is added only when getEuroInfo yields data for the total.
            getEuroInfo(receipt.total)?.let {
                addCurrencyBreakdown(it, model.getString(R.string.euro_label),
                    context.getString(R.string.print_label_exchange_rate), baseCurrencySymbol)
            }
        }
        prepareTaxBreakdown(context, printData.receiptLines, printData, baseCurrencySymbol)

        // One map is shared by all lines, so lines whose fee has the same key share a single entry
        // when prepareFees prints.
        val fees = HashMap<String, FeeType>()
        printData.receiptLines.forEach { addToFees(context, it, fees) }
        prepareFees(fees)
    }

    /**
     * One row per VAT of the receipt lines: label, tax base and tax amount. Zero-rate VAT
     * (CROVAT0) gets no row.
     */
    private fun prepareTaxBreakdown(
        context: Context,
        receiptLines: List<ReceiptLineEntity>,
        printData: ReceiptPrintData,
        currencySymbol: String
    ) {
        // LinkedHashMap keeps the VATs in first-seen order across all lines, and rows print in
        // that order. A VAT without an id is grouped under the empty key.
        val taxes = LinkedHashMap<String, Pair<BigDecimal, BigDecimal>>()
        receiptLines.forEach { line ->
            line.journalEntryVats?.forEach { vat ->
                val vatId = vat.getVatId() ?: ""
                // Example: a line priced 25.00 with a VAT of rate 2.50 and quantity 2 gives amount
                // 5.00 and base 20.00. A missing rate or quantity counts as zero.
                val amount = (vat.rate ?: BigDecimal.ZERO).multiply(vat.quantity ?: BigDecimal.ZERO)
                // When a line has several VATs, each subtracts only its own amount from the full
                // line price. A missing price gives a base of zero.
                val base = line.price?.subtract(amount) ?: BigDecimal.ZERO
                val (oldBase, oldAmount) = taxes[vatId] ?: Pair(BigDecimal.ZERO, BigDecimal.ZERO)
                taxes[vatId] = Pair(oldBase.add(base), oldAmount.add(amount))
            }
        }
        // The zero-rate entry is still summed above and is only dropped here. If it was the only
        // entry, or no line had a VAT, the section and its heading are left out.
        val rows = taxes.filterKeys { it != "CROVAT0" }
        if (rows.isEmpty()) return

        printBuilder.newline().addRow(createTaxBreakdownRow().writeToRow(
            context.getString(R.string.print_label_tax_hr),
            context.getString(R.string.print_label_tax_base_hr),
            context.getString(R.string.print_label_tax_amount_hr)))
        rows.forEach { (vatId, sums) ->
            val label = printData.vats.getVat(vatId)?.label ?: vatId
            printBuilder.addRow(createTaxBreakdownRow().writeToRow(
                getVatLabel(label),
                appendCurrency(formatters.priceFormatter.formatValue(sums.first), currencySymbol),
                appendCurrency(formatters.priceFormatter.formatValue(sums.second), currencySymbol)))
        }
        printBuilder.newline()
    }

    private fun prepareFiscalCodes(context: Context, receipt: ReceiptEntity) {
        // as? String yields null for a missing key or a value that is not a String, and that
        // code's row is then skipped. The closing newline is added either way.
        val zki = receipt.fisc_meta?.get("issuerProtectionCode") as? String
        val jir = receipt.fisc_meta?.get("fik") as? String
        if (!zki.isNullOrEmpty()) printBuilder.addRow("${context.getString(R.string.print_lbl_zki_hr)} $zki")
        if (!jir.isNullOrEmpty()) printBuilder.addRow("${context.getString(R.string.print_lbl_jir_hr)} $jir")
        printBuilder.newline()
    }
}
