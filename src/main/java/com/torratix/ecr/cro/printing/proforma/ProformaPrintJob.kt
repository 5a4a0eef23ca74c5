/*
 * Builds the printable text of a pro-forma receipt from ProformaPrintData, entirely inside the
 * constructor. The init block runs a fixed sequence: VAT entries are first grouped into
 * sortedTaxes, then header, body and footer rows are appended to the shared printBuilder, and
 * finalizeText turns them into text. prepareBody drives the rest of the body in print order:
 * document info, item lines, totals with discounts, tax table and fees. Labels are read through a
 * LocalizedContext in the print data's default locale, so the printout's language does not follow
 * the device.
 */
package com.torratix.ecr.cro.printing.proforma

import android.content.Context
import android.util.Log
import com.torratix.ecr.Application
import com.torratix.ecr.FormatterRegistry
import com.torratix.ecr.SharedPreferencesUtils
import com.torratix.ecr.cro.R
import com.torratix.ecr.cro.fiscalization.model.FeeType
import com.torratix.ecr.cro.printing.PosJobCommon
import com.torratix.ecr.formatters.DateFormats
import com.torratix.ecr.utils.LocalizedContext
import com.torratix.ecrmodel.config.sections.EstablishmentConfigSection
import com.torratix.ecrmodel.config.sections.VatsConfigSection
import com.torratix.ecrmodel.entity.journalentry.VATJournalEntryEntity
import com.torratix.ecrmodel.entity.printer.PrinterEntity
import com.torratix.ecrmodel.entity.receipt.ReceiptEntity
import com.torratix.ecrmodel.entity.receiptline.ReceiptLineEntity
import com.torratix.ecrmodel.print.jobs.EscPrintBuilderRow
import com.torratix.ecrmodel.print.jobs.ProformaPrintData
import java.math.BigDecimal
import java.util.Calendar
import java.util.Date

@Suppress("DEPRECATION")
class ProformaPrintJob (
    context: Context,
    printData: ProformaPrintData,
    printerEntity: PrinterEntity,
    formatters: FormatterRegistry
) : PosJobCommon(
    printerEntity,
    formatters,
    context
) {
    /**
     * Running total for one tax bucket. base and amount start at zero and grow through plus as VAT
     * entries are merged in. isTaxFree marks buckets that the tax table skips.
     */
    inner class Tax(
        val label: String,
        var base: BigDecimal,
        var amount: BigDecimal,
        var isTaxFree: Boolean = false
    ) {
        /**
         * Keeps this bucket's label and isTaxFree flag and adds only the sums, so the label of the
         * right-hand Tax is discarded. Example: Tax("A", 10, 2) + Tax("x", 5, 1) gives Tax("A",
         * 15, 3).
         */
        operator fun plus(other: Tax): Tax = Tax(label, base + other.base, amount + other.amount, isTaxFree)
    }

    /**
     * Set by prepareTaxInfo and read by prepareTaxBreakdown, so it is null until init has run
     * prepareTaxInfo. The list keeps the order in which each key was first seen; no sorting is
     * applied.
     */
    private var sortedTaxes: List<Pair<String, Tax>>? = null

    /**
     * prepareTaxInfo must run before prepareBody, because prepareBody's tax table reads
     * sortedTaxes. The header, body and footer calls must stay in this order, since each appends
     * rows to printBuilder.
     */
    init {
        val localizedContext = LocalizedContext(context, printData.defaultLocale)

        prepareTaxInfo(localizedContext, printData.receiptLines, printData.vats)
        prepareHeader(localizedContext, printData.proforma, printData.company, printData.establishment, printData.receiptIsCopy, printData.proforma.printVatId, true)
        // The as? cast turns a missing or non-Boolean "vat_payer" value into null.
        // prepareTaxBreakdown treats null like true and prints the tax table.
        prepareBody(
            localizedContext,
            printData.proforma,
            printData.receiptLines,
            printData.establishment,
            printData.baseCurrency,
            printData.proforma.meta?.get("vat_payer") as? Boolean
        )
        prepareFooter(localizedContext)

        printBuilder.newline()
        // Builds the final text only after every row, including the trailing newline, has been
        // appended.
        text = finalizeText()

        Log.d(TAG, "proforma print $text")
    }

    /**
     * Emits the document title rows, seller, creation date and time, the optional partner block,
     * closing date and time, the marks, the open receipt number and the note, in that order.
     */
    private fun prepareProformaInfo(
        context: Context,
        establishment: EstablishmentConfigSection,
        proforma: ReceiptEntity
    ) {
        val preReceiptLabel = context.getString(R.string.print_label_pre_receipt)
        val notTaxDocument = context.getString(R.string.print_label_not_tax_document)
        val receiptNumber = context.getString(R.string.print_lbl_receipt_sequence_number_hr)

        printBuilder.addRow(preReceiptLabel, align = EscPrintBuilderRow.Align.CENTER).newline()
            .addRow(notTaxDocument, align = EscPrintBuilderRow.Align.START).newline()

        // A mark stored in the receipt's fisc_meta takes precedence over the establishment config.
        // posMark below follows the same rule.
        val establishmentMark = proforma.fisc_meta?.get("establishmentMark")
            ?: establishment.establishmentMark
        var personName = proforma.name ?: ""
        // only the first word of the name is printed
        if (Regex("\\S+").containsMatchIn(personName))
            // Splits on a single space and keeps the first piece. Example: "Ana Horvat" becomes
            // "Ana". A name with no visible characters is left unchanged.
            personName = personName.split(" ")[0]
        // A non-blank printName replaces the first-name value entirely.
        val printName = proforma.printName?.takeIf { it.isNotBlank() } ?: personName
        val posMark = proforma.fisc_meta?.get("posMark") ?: establishment.posMark
        val sellerLabel = context.getString(R.string.print_lbl_seller_hr)
        val receiptNote = proforma.receiptNote ?: ""
        val establishmentMarkLabel = context.getString(R.string.print_lbl_establishment_mark_hr)
        val posMarkLabel = context.getString(R.string.print_lbl_pos_mark_hr)
        printBuilder.addTwoColumnRow(sellerLabel, printName, rightColAlign = EscPrintBuilderRow.Align.END)
        printBuilder.addTwoColumnRow(
            getFormattedDate(proforma.createdAt, DateFormats.DATE_LONG),
            getFormattedDate(proforma.createdAt, DateFormats.TIME_LONG),
            rightColAlign = EscPrintBuilderRow.Align.END
        )
        // The partner block sits between the creation and closing timestamps and adds nothing
        // unless the receipt has a partner.
        preparePartnerPrintout(proforma, context)
        printBuilder.addTwoColumnRow(
            getFormattedDate(proforma.closedAt, DateFormats.DATE_LONG),
            getFormattedDate(proforma.closedAt, DateFormats.TIME_LONG),
            rightColAlign = EscPrintBuilderRow.Align.END
        )
        if (establishmentMark != null)
            // leftWidth is set to the label's own length, so the mark starts right after the
            // label.
            printBuilder.addTwoColumnRow(
                establishmentMarkLabel,
                establishmentMark.toString(),
                rightColAlign = EscPrintBuilderRow.Align.START,
                leftWidth = establishmentMarkLabel.length.toLong()
            )
        if (posMark != null)
            printBuilder.addTwoColumnRow(
                posMarkLabel, posMark.toString(),
                rightColAlign = EscPrintBuilderRow.Align.START
            )
        // Always printed; a null open receipt number leaves the value column empty.
        printBuilder
            .addTwoColumnRow(
                receiptNumber,
                proforma.openReceiptNumber ?: "",
                rightColAlign = EscPrintBuilderRow.Align.START
            )
        if (receiptNote.isNotEmpty())
            printBuilder.addRow(receiptNote)
    }

    /**
     * Merges every VAT journal entry of every line into buckets keyed by VAT id. Consumption-tax
     * entries are split further by the product's rate, so lines with different rates are not
     * summed together.
     */
    private fun prepareTaxInfo(context: Context, receiptLines: List<ReceiptLineEntity>, vats: VatsConfigSection) {
        val taxes = mutableMapOf<String, Tax>()
        //for each receipt line
        receiptLines.forEach { receiptLine ->
            receiptLine.journalEntryVats?.forEach { vat ->
                val lineVatId = vat.getVatId() ?: ""
                
                // If this is a consumption tax VAT, split it into separate entries by rate
                // to avoid aggregating different rates under one bucket
                val taxId = if (lineVatId == "CONSUMPTIONTAX") {
                    // Get the product to determine its consumption tax rate
                    val ecrModel = (context.applicationContext as? Application)?.ecrModel
                    // The product is looked up only to read its consumption tax rate. If the
                    // product or the rate is missing, the template below appends the text "null",
                    // and all such entries share one bucket.
                    val product = receiptLine.journalEntryItem?.productId?.let { productId ->
                        ecrModel?.productProvider?.getProductById(productId)
                    }
                    
                    // Create a unique key with VAT ID and rate, converting rate from decimal (0.25) to percentage (25)
                    "$lineVatId${product?.croatiaProduct?.consumptionTaxRate?.multiply(BigDecimal("100"))?.setScale(0)}"
                } else {
                    // Every other VAT id is its own bucket, whatever the rates of its entries.
                    lineVatId
                }
                
                // The first entry for a key creates a zero bucket. Config is looked up by
                // lineVatId, not taxId, so buckets split by rate get the same label.
                if (!taxes.containsKey(taxId)) {
                    val vat = vats.getVat(lineVatId)
                    var taxLabel = vat?.label ?: ""
                    if (vat?.label?.contains("Consumption") == true) {
                        // Only labels containing "Consumption" are rewritten. The replacements
                        // leave any surrounding spaces in place.
                        taxLabel = taxLabel.replace("PDV", "").replace("Consumption", "PNP")
                    }
                    // Buckets whose config id is "CROVAT0" are flagged tax-free. They are still
                    // summed but are not printed in the tax table.
                    val tax = Tax(taxLabel, BigDecimal.ZERO, BigDecimal.ZERO, vat?.id == "CROVAT0")
                    taxes[taxId] = tax
                }

                val tax = getTaxFromReceiptLine(receiptLine, vat)
                // The key was inserted just above if it was absent, so the lookup is never null
                // here.
                taxes[taxId] = taxes[taxId]?.plus(tax)!!
            }
        }
        sortedTaxes = taxes.toList()
    }

    /**
     * Computes the tax base and tax amount of [receiptLine] for the given [vat] entry.
     *
     * @param receiptLine - receiptLine which holds the price
     * @param vat - VAT journal entry of the line
     *
     * @return [Tax] with the tax base and tax amount
     */
    private fun getTaxFromReceiptLine(
        receiptLine: ReceiptLineEntity,
        vat: VATJournalEntryEntity
    ): Tax {
        // The tax amount is rate times the entry's quantity, with nulls counted as zero. The base
        // is the line price minus that amount. Example: rate 2.00, quantity 1 and price 10.00 give
        // amount 2.00 and base 8.00.
        val vatRate = vat.rate ?: BigDecimal.ZERO
        val vatAmount =
            vatRate.multiply(vat.quantity ?: BigDecimal.ZERO)
        // The dash label is a placeholder; plus keeps the bucket's label, so this one is never
        // printed.
        return Tax("\u2013", receiptLine.price?.subtract(vatAmount) ?: BigDecimal.ZERO, vatAmount, false)
    }

    /**
     * Lays out the body sections. It sums undiscounted totals and discounts from the lines and
     * prints the totals, tax table and fees only when a currency symbol can be resolved.
     */
    private fun prepareBody(
        context: Context,
        proforma: ReceiptEntity,
        receiptLines: List<ReceiptLineEntity>,
        establishment: EstablishmentConfigSection,
        baseCurrencyCode: String,
        vatPayer: Boolean? = null
    ) {
        prepareProformaInfo(context, establishment, proforma)
        addBlockSeparator()
        prepareItemBreakdown(context, receiptLines)
        addBlockSeparator()

        // Map of all fees found in receipt lines
        val fees = hashMapOf<String, FeeType>()

        // Sum up all discounts and collect fees
        var totalPriceWithoutDiscount = BigDecimal.ZERO
        var receiptDiscountTotal = BigDecimal.ZERO
        // totalPriceWithoutDiscount is the sum of gross unit price times quantity over all lines,
        // including lines that prepareItemBreakdown leaves out of the item list.
        receiptLines.forEach { receiptLine ->
            totalPriceWithoutDiscount += (receiptLine.grossUnitPrice?.multiply(receiptLine.quantity)?: BigDecimal.ZERO)

            if (receiptLine.journalEntryAmountDiscount?.grossAmount != null
                && receiptLine.journalEntryAmountDiscount?.grossAmount != BigDecimal.ZERO
            )
                receiptDiscountTotal += receiptLine.journalEntryAmountDiscount?.grossAmount!!
            if (receiptLine.journalEntryPercentDiscount?.percentage != null
                && receiptLine.journalEntryPercentDiscount?.percentage != BigDecimal.ZERO
            ) {
                // The percentage discount is added as a negative value: -(gross × quantity ×
                // |percentage|). Example: gross 10, quantity 2 and percentage 0.1 add -2.
                val percentageDiscount =
                    receiptLine.grossUnitPrice?.multiply(receiptLine.quantity?.negate())
                        ?.multiply(receiptLine.journalEntryPercentDiscount?.percentage!!.abs())
                        ?: BigDecimal.ZERO
                receiptDiscountTotal += percentageDiscount
            }
            addToFees(context, receiptLine, fees)
        }
        // Receipt-level discounts are used only when the line-level discounts sum to exactly zero,
        // so the two kinds are never added together.
        if (receiptDiscountTotal.compareTo(BigDecimal.ZERO) == 0)
            receiptDiscountTotal = getReceiptDiscount(proforma, totalPriceWithoutDiscount)

        val baseCurrencySymbol = (context.applicationContext as? Application)?.ecrModel
            ?.currenciesManager?.getFromCode(baseCurrencyCode)?.symbol

        // Without a symbol, the totals, tax table and fees are all skipped and only an error is
        // logged.
        if (!baseCurrencySymbol.isNullOrBlank()) {
            val receiptVatTotal: BigDecimal?
            val netTotal: BigDecimal?
            if(proforma.hasPartner==true){
                receiptVatTotal=proforma.vat ?: BigDecimal.ZERO
                netTotal= proforma.total.subtract(receiptVatTotal)
            }else {
                receiptVatTotal = null
                netTotal = null
            }
            val euroCurrencyInfo = if (shouldAddEuroBreakdown(baseCurrencySymbol, ""))
                getEuroInfo(proforma.total)
            else null

            prepareReceiptTotal(
                context,
                proforma.total,
                receiptDiscountTotal,
                totalPriceWithoutDiscount,
                baseCurrencySymbol,
                netTotal,
                receiptVatTotal,
                euroCurrencyInfo
            )
            prepareTaxBreakdown(context, baseCurrencySymbol, vatPayer, proforma.closedAt)
            prepareFees(fees)
        }
        else
            Log.e(TAG, "Base currency symbol is null")
    }

    /**
     * Picks the discount source. A receipt that references only a cancelled receipt, or only a
     * returned-goods receipt, uses the referenced receipt's discounts. In every other case,
     * including when both references are set, it uses its own discounts.
     */
    private fun getReceiptDiscount(receipt: ReceiptEntity, totalPriceWithoutDiscount: BigDecimal): BigDecimal{
        var receiptDiscountTotal = BigDecimal.ZERO
        // If the receipt has 'cancels' reference use the discounts from referenced receipt
        if (receipt.cancelsReceiptId != null && receipt.returnsGoodsFromId ==null) {
            // get referenced receipt from db
            val refReceipt = receipt.cancelsReceiptId?.let { receiptId ->
                val ecrModel = (context.applicationContext as? Application)?.ecrModel
                ecrModel?.receiptProvider?.get(receiptId)
            }
            // Referenced amount discounts are negated. A percentage discount, when present,
            // overwrites the amount result.
            if (refReceipt?.receiptAmountDiscount != null && refReceipt?.receiptAmountDiscount!!.compareTo(BigDecimal.ZERO) != 0)
                receiptDiscountTotal = refReceipt.receiptAmountDiscount!!.negate()
            if (refReceipt?.receiptPercentageDiscount != null && refReceipt?.receiptPercentageDiscount!!.compareTo(BigDecimal.ZERO) != 0)
                // Example: percentage 0.1 and an undiscounted total of 50 give -5.
                receiptDiscountTotal = (refReceipt.receiptPercentageDiscount!!.multiply(totalPriceWithoutDiscount)).negate()
        } else if (receipt.cancelsReceiptId == null && receipt.returnsGoodsFromId !=null) {
            val refReceipt = receipt.returnsGoodsFromId?.let { receiptId ->
                val ecrModel = (context.applicationContext as? Application)?.ecrModel
                ecrModel?.receiptProvider?.get(receiptId)
            }
            if (refReceipt?.receiptAmountDiscount != null && refReceipt?.receiptAmountDiscount!!.compareTo(BigDecimal.ZERO) != 0)
                receiptDiscountTotal = refReceipt.receiptAmountDiscount!!.negate()
            if (refReceipt?.receiptPercentageDiscount != null && refReceipt?.receiptPercentageDiscount!!.compareTo(BigDecimal.ZERO) != 0)
                receiptDiscountTotal = (refReceipt.receiptPercentageDiscount!!.multiply(totalPriceWithoutDiscount)).negate()
        } else {
            if (receipt.receiptAmountDiscount != null && receipt.receiptAmountDiscount!!.compareTo(BigDecimal.ZERO) != 0)
                // Here the receipt's own amount discount is kept with its stored sign, while the
                // percentage result is still negated.
                receiptDiscountTotal = receipt.receiptAmountDiscount!!
            if (receipt.receiptPercentageDiscount != null && receipt.receiptPercentageDiscount!!.compareTo(BigDecimal.ZERO) != 0)
                receiptDiscountTotal =
                    (receipt.receiptPercentageDiscount!!.multiply(totalPriceWithoutDiscount)).negate()
        }
        return receiptDiscountTotal
    }
    @Suppress("DEPRECATION")
    private fun preparePartnerPrintout(receipt: ReceiptEntity, context: Context) {
        // A null hasPartner counts as no partner.
        if (receipt.hasPartner !=true) return

        val vatId = prepareIdRowText(context, "${receipt.partnerVatId}")

        printBuilder.addRow("${receipt.partnerName}").addRow(vatId)
        printBuilder.addRow("${receipt.partnerAddrress}", align = EscPrintBuilderRow.Align.START)
        // The zip-and-city row is printed only when both values are present.
        if (!receipt.partnerZipCode.isNullOrEmpty() && !receipt.partnerCity.isNullOrEmpty())
            printBuilder.addRow("${printBuilder.concatNonEmpty("${receipt.partnerZipCode}", "${receipt.partnerCity}")}")
    }

    /**
     * Prints one entry per line whose product resolves and is not returnable. Each entry is a
     * description row, a quantity-by-price row with the line sum, and an optional discount row.
     */
    private fun prepareItemBreakdown(context: Context, receiptLines: List<ReceiptLineEntity>) {
        if (receiptLines.isNotEmpty()) {
            val col1HeaderLabel = context.getString(R.string.print_lbl_products_hr)
            val col2HeaderLabel = context.getString(R.string.print_lbl_unit_of_measure_hr)
            printBuilder.addTwoColumnRow(col1HeaderLabel, col2HeaderLabel, rightColAlign = EscPrintBuilderRow.Align.END)
        }

        // This is a plain cast, not as?, so a context whose application is not Application throws
        // a ClassCastException here.
        val ecrModel = (context.applicationContext as Application).ecrModel
        receiptLines.forEach { receiptLine ->
            val product = receiptLine.journalEntryItem?.productId?.let { productId ->
                ecrModel.productProvider.getProductById(productId)
            }
            // Lines skipped here still count toward the totals computed in prepareBody.
            if (product == null || product.isReturnable == true) return@forEach

            val description = receiptLine.description ?: "-"
            val unitSymbol = getSymbolOfMeasureUnit(receiptLine)

            val priceText = formatters.priceFormatter.formatValue(receiptLine.grossUnitPrice)
            val quantityText = formatQuantity(receiptLine.quantity)
            val itemInfoRow = " $quantityText x $priceText"
            val itemSum = getItemPrice(receiptLine)

            printBuilder.addTwoColumnRow(description, unitSymbol, rightColAlign = EscPrintBuilderRow.Align.END)
            // Splits the row when the two texts cannot fit on one line. Example: with 32 chars per
            // line, a 20-char info row and a 12-char sum total 32, so the sum moves to its own
            // right-aligned row.
            if(itemInfoRow.length+itemSum.length >= printBuilder.charsPerLine)
                printBuilder.addRow(itemInfoRow)
                    .addRow(itemSum, align = EscPrintBuilderRow.Align.END)
            else
                printBuilder.addTwoColumnRow(itemInfoRow, itemSum)
            val discountTotal = getDiscountValue(receiptLine)
            if (discountTotal.isNotEmpty()) {
                val discountString = context.getString(R.string.print_label_discount_hr)
                printBuilder.addTwoColumnRow(" $discountString", discountTotal)
            }
        }
    }

    /**
     * A null quantity counts as one. A null gross unit price is passed through to the formatter as
     * null.
     */
    private fun getItemPrice(receiptLine: ReceiptLineEntity): String {
        val total = receiptLine.grossUnitPrice?.multiply(receiptLine.quantity ?: BigDecimal.ONE)
        return formatters.priceFormatter.formatValue(total)
    }

    /**
     * Returns the formatted difference between the line price and gross × quantity, or an empty
     * string when they are equal. Example: gross 10, quantity 2 and price 18 give -2.
     */
    private fun getDiscountValue(receiptLine: ReceiptLineEntity): String {
        val total = receiptLine.grossUnitPrice?.multiply(receiptLine.quantity ?: BigDecimal.ONE)

        // discounted total will be zero if discount is not given
        val discountedTotal = receiptLine.price?.subtract(total)
        if (discountedTotal?.compareTo(BigDecimal.ZERO) != 0)
            return formatters.priceFormatter.formatValue(discountedTotal)
        else return ""
    }

    private fun prepareReceiptTotal(
        context: Context,
        receiptTotal: BigDecimal,
        receiptDiscountTotal: BigDecimal?,
        totalPriceWithoutDiscount: BigDecimal?,
        baseCurrencySymbol: String,
        netTotal: BigDecimal? = null,
        taxTotal: BigDecimal? = null,
        euroCurrency: CurrencyInfo?
    ) {
        val discountLabel = context.getString(R.string.print_label_discount_hr)
        val totalLabel = context.getString(R.string.print_lbl_total_hr)
        val priceAfterDiscount = context.getString(R.string.print_label_after_discount_hr)

        val receiptTotalString = appendCurrency(
            formatters.priceFormatter.formatValue(receiptTotal),
            baseCurrencySymbol)

        val receiptDiscountTotalString = appendCurrency(
            formatters.priceFormatter.formatValue(receiptDiscountTotal),
            baseCurrencySymbol)

        val totalPriceWithoutDiscountString = appendCurrency(
            formatters.priceFormatter.formatValue(totalPriceWithoutDiscount),
            baseCurrencySymbol)

        // A null discount counts as existing; only a non-null value equal to zero hides the
        // discount rows.
        val discountExists = !(receiptDiscountTotal != null && receiptDiscountTotal.compareTo(BigDecimal.ZERO) == 0)

        // The undiscounted total is always printed. The discount and after-discount rows follow
        // only when discountExists is true.
        printBuilder.addTwoColumnRow(totalLabel, totalPriceWithoutDiscountString)
        if(discountExists) {
            printBuilder.addTwoColumnRow(discountLabel, receiptDiscountTotalString)
            printBuilder.addTwoColumnRow(priceAfterDiscount,receiptTotalString)
        }

        // Both values are non-null only for partner receipts; see prepareBody.
        if (netTotal!=null && taxTotal!=null) {
            val netTotalInfo = context.getString(R.string.print_lbl_net_total)
            val taxTotalInfo = context.getString(R.string.print_lbl_tax_total)
            val netTotalString = formatters.priceFormatter.formatValue(netTotal)
            val taxTotalString = formatters.priceFormatter.formatValue(taxTotal)
            printBuilder.addTwoColumnRow(netTotalInfo, appendCurrency(netTotalString, baseCurrencySymbol))
            printBuilder.addTwoColumnRow(taxTotalInfo, appendCurrency(taxTotalString, baseCurrencySymbol))
        }

        if (euroCurrency != null) {
            val euroText = model.getString(R.string.euro_label)
            val exchangeRateLabel = context.getString(R.string.print_label_exchange_rate)
            addCurrencyBreakdown(euroCurrency, euroText, exchangeRateLabel, baseCurrencySymbol)
        }
    }

    /**
     * When vatPayer is false, prints a non-VAT-payer notice instead of the table. Otherwise it
     * prints one row per bucket in sortedTaxes that is not tax-free.
     */
    private fun prepareTaxBreakdown(
        context: Context,
        currencySymbol: String,
        vatPayer: Boolean?,
        closedAt: Date?,
    ) {
        if (vatPayer == false) {
            printBuilder.newline()
            val calendarInstance = Calendar.getInstance()
            // The cutoff is the start of 2025.
            calendarInstance.clear()
            calendarInstance.set(2025, Calendar.JANUARY, 1)
            var nonVatPayerText = context.getString(R.string.print_no_vat_payer_hr_2025)
            // Receipts closed before the cutoff get the older notice. A null closedAt keeps the
            // newer one.
            if( closedAt!=null && closedAt.before(calendarInstance.time))
                nonVatPayerText = context.getString(R.string.print_no_vat_payer_hr)
            // A configured company nonVatReason overrides both built-in notices.
            nonVatPayerText = (context.applicationContext as? Application)?.ecrModel?.configService?.config?.company?.nonVatReason ?: nonVatPayerText

            printBuilder.addRow(nonVatPayerText).newline()
            return
        }
        // With no buckets, not even the header row is printed.
        if (sortedTaxes.isNullOrEmpty()) return

        val taxLabel = context.getString(R.string.print_label_tax_hr)
        val basePriceLabel = context.getString(R.string.print_label_tax_base_hr)
        val amountLabel = context.getString(R.string.print_label_tax_amount_hr)

        printBuilder
            .newline()
            .addRow(
                createTaxBreakdownRow().writeToRow(
                    *arrayOf(taxLabel, basePriceLabel, amountLabel)
                )
            )

        sortedTaxes?.forEach { taxEntry ->
            if (taxEntry.second.isTaxFree) return@forEach
            val taxBase = formatters.priceFormatter.formatValue(taxEntry.second.base)
            val taxAmount = formatters.priceFormatter.formatValue(taxEntry.second.amount)
            printBuilder.addRow(
                createTaxBreakdownRow().writeToRow(
                    *arrayOf(
                        getVatLabel(taxEntry.second.label),
                        appendCurrency(taxBase, currencySymbol),
                        appendCurrency(taxAmount, currencySymbol)
                    )
                )
            )
        }

        printBuilder.newline()
    }

    /**
     * Prints each stored footer line centered, then the footer URL line and a newline.
     */
    private fun prepareFooter(context: Context) {
        val testUrlFooter = context.getString(R.string.print_footer_url_hr)

        printBuilder.newline()
        val footerLines = SharedPreferencesUtils.getFooters(context)
        footerLines.forEach {
            printBuilder.addRow(it, align = EscPrintBuilderRow.Align.CENTER)
        }

        printBuilder.addRow(testUrlFooter, align = EscPrintBuilderRow.Align.CENTER).newline()
    }

    companion object {
        const val TAG = "ProformaPrintJob"
    }
}
