/*
 * Builds the shared text blocks of ESC/POS receipts and warehouse documents for Croatian fiscal
 * printers: the company header, the item lines with fees, discounts and VAT rows, the fee summary
 * and the currency-conversion rows. Subclasses call these protected helpers in print order. Each
 * helper appends rows to the inherited printBuilder, so the call order is the order on paper.
 * Prices, products, measuring units, currencies and preferences are read from the application's
 * ecrModel. finalizeText reads the assembled text once all helpers have run.
 */
package com.torratix.ecr.cro.printing

import android.content.Context
import android.os.Build
import android.util.Log
import com.torratix.ecr.Application
import com.torratix.ecr.FormatterRegistry
import com.torratix.ecr.SharedPreferencesUtils
import com.torratix.ecr.cro.Const
import com.torratix.ecr.cro.R
import com.torratix.ecr.cro.fiscalization.model.FeeType
import com.torratix.ecr.formatters.DateFormats
import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.config.sections.CompanyConfigSection
import com.torratix.ecrmodel.config.sections.EstablishmentConfigSection
import com.torratix.ecrmodel.entity.printer.PrinterEntity
import com.torratix.ecrmodel.entity.receipt.ReceiptEntity
import com.torratix.ecrmodel.entity.receiptline.ReceiptLineEntity
import com.torratix.ecrmodel.entity.warehousedocument.WarehouseDocumentEntity
import com.torratix.ecrmodel.print.PrinterConfigurations
import com.torratix.ecrmodel.print.PrinterConnectionType
import com.torratix.ecrmodel.print.jobs.ESCPosPrintJob
import com.torratix.ecrmodel.print.jobs.EscPrintBuilderRow
import java.math.BigDecimal
import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap
import java.util.Locale

/**
 * Subclasses supply the concrete job and decide which sections to print; shouldEnlargeTotal is
 * passed unchanged to ESCPosPrintJob.
 */
abstract class PosJobCommon(
    printerEntity: PrinterEntity,
    protected val formatters: FormatterRegistry,
    context: Context,
    shouldEnlargeTotal: Boolean? = null
) : ESCPosPrintJob(printerEntity, context, shouldEnlargeTotal = shouldEnlargeTotal) {

    /**
     * Printer configuration ids whose output goes through PrintoutUtils.stripAccents before being
     * returned by finalizeText.
     */
    private val stripAccentsPrinters = listOf(
        PrinterConfigurations.OCOM_OCPP582.id,
        PrinterConfigurations.RONTGA_RPP02.id
    )
    /**
     * Cut-off year for warehouse documents; documents dated earlier are shown in the HRK currency.
     */
    private val yearFilter2023: Int = 2023

    /**
     * Resolved on every access by casting the application context, so it reflects the model the
     * Application holds at that moment.
     */
    protected val model: Model
        get() = (context.applicationContext as Application).ecrModel

    /**
     * A printer with no configuration is checked as id -1L. A null result from stripAccents
     * becomes an empty string rather than the unstripped text.
     */
    fun finalizeText(): String = if (stripAccentsPrinters.contains(printerEntity.configuration?.id ?: -1L))
        PrintoutUtils.stripAccents(printBuilder.getText()) ?: ""
    else
        printBuilder.getText()

    /**
     * Prefers the unit id stored on the journal entry item. Otherwise it uses the product's unit,
     * but only if the config knows that id. With neither, the empty id is looked up, and any
     * failed lookup yields "".
     */
    protected fun getSymbolOfMeasureUnit(receiptLine: ReceiptLineEntity): String {
        var measuringUnitId = receiptLine.journalEntryItem?.measuringUnitId
        val productId = receiptLine.journalEntryItem?.productId

        val model = (context.applicationContext as Application).ecrModel
        val product = if (productId != null) model.productProvider.getProductById(productId) else null

        val fallbackMeasuringUnitId = product?.measuringUnitId

        if (measuringUnitId == null) {
            // The fallback id is passed through getMeasuringUnit so that an id unknown to the
            // config collapses to "" instead of being used as is.
            measuringUnitId = fallbackMeasuringUnitId?.let { fallbackId ->
                model.configService.config.measuringUnit.getMeasuringUnit(fallbackId)?.id
            } ?: ""
        }
        return model.configService.config.measuringUnit.getMeasuringUnit(measuringUnitId)?.symbol ?: ""
    }

    /**
     * Adds the localized VAT prefix only when the label does not already contain it, so calling
     * this twice does not double the prefix.
     */
    protected fun getVatLabel(label: String): String {
        val vatPrefix = context.getString(R.string.print_vat_prefix_label_hr)
        return if (label.contains(vatPrefix))
            label
        else
            "$vatPrefix $label"

    }

    /**
     * A null date gives an empty string rather than a placeholder.
     */
    protected fun getFormattedDate(date: Date?, format: DateFormats) =
        date?.let { date -> formatters.dateFormatter.format(date, format) } ?: ""

    /**
     * Multiplies the unit price by quantity and rounds half-up to two places; for example 1.255 x
     * 2 = 2.510 prints "2.51". A missing operand prints "-".
     */
    protected fun formatGrossCostPrice(priceForSingle: BigDecimal?, quantity: BigDecimal?): String {
        if (priceForSingle == null || quantity == null) return "-"
        val price = priceForSingle.multiply(quantity)
        return String.format("%s", price.setScale(2, RoundingMode.HALF_UP).toString())
    }

    /**
     * Prints whole quantities without decimals and others with at most the given decimals and a
     * comma separator. For example, 2.000 gives "2", and 1.5 with two decimals gives "1,5". A null
     * quantity gives "-".
     */
    protected fun formatQuantity(quantity: BigDecimal?, decimals: Int? = null): String {

        val priceDecimals = decimals ?: DEFAULT_DECIMAL_PLACES

        var formattedPrice = "-"

        if (quantity != null) {

            // The rounded value is compared with the floored value. When rounding lands exactly on
            // an integer, such as 2.004 to 2.00 against floor 2, the integer form is printed.
            val roundedPrice = quantity.setScale(priceDecimals, RoundingMode.HALF_UP)
            val withoutDecimals = quantity.setScale(0, RoundingMode.FLOOR)

            val symbols = DecimalFormatSymbols()
            // On SDK levels above Q the minus sign is forced to ASCII '-' so that negative
            // quantities print with a plain hyphen.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                symbols.minusSign = '-'
            }

            symbols.decimalSeparator = ','
            symbols.groupingSeparator = 0.toChar()

            val formatter = DecimalFormat()

            formatter.decimalFormatSymbols = symbols
            // Grouping is switched off here, so the grouping separator set above never appears in
            // the output.
            formatter.isGroupingUsed = false
            // A minimum of zero fraction digits lets DecimalFormat drop trailing zeros, so 1.50
            // prints as "1,5".
            formatter.minimumFractionDigits = 0
            formatter.maximumFractionDigits = priceDecimals

            formattedPrice = if (roundedPrice.compareTo(withoutDecimals) == 0)
                formatter.format(withoutDecimals)
            else formatter.format(roundedPrice)
        }

        return formattedPrice
    }

    protected fun appendCurrency(value: String, currencySymbol: String): String = "$value $currencySymbol"

    /**
     * Prints the top block in this order: optional logo spacing, company and establishment info, a
     * blank line, the user-defined header lines from shared preferences, and another blank line.
     */
    protected fun prepareHeader(
        context: Context,
        receipt: ReceiptEntity,
        company: CompanyConfigSection,
        establishment: EstablishmentConfigSection,
        receiptIsCopy: Boolean,
        printVatId: Boolean?,
        isProforma: Boolean = false
    ) {
        // Only USB printers with a configured top logo get a blank centered row of spaces at the
        // very top.
        if (printerEntity.connectionType == PrinterConnectionType.USB.getId()) {
            val logoTop = ((context.applicationContext as? Application)?.ecrModel?.configService?.config?.company?.logoTop)
            if (logoTop != null) {
                printBuilder.addRow("                               ", align = EscPrintBuilderRow.Align.CENTER)
            }
        }

        prepareCompanyInfo(receipt, company, establishment, receiptIsCopy, printVatId)

        printBuilder.newline()

        SharedPreferencesUtils.getHeaders(context).forEach { value ->
            printBuilder.addRow(value, align = EscPrintBuilderRow.Align.CENTER)
        }
        printBuilder.newline()
    }

    // Prepares company info to be printed; values stored in the receipt's fiscal metadata take precedence.
    protected fun prepareCompanyInfo(
        receipt: ReceiptEntity?,
        company: CompanyConfigSection,
        establishment: EstablishmentConfigSection,
        receiptIsCopy: Boolean,
        printVatId: Boolean?
    ) {
        // Each field falls back from the receipt's fisc_meta to the config section. The company
        // name and first address line end in "-", so the company address block prints even when
        // neither source has a value.
        val register = receipt?.fisc_meta?.get("companyName") ?: company.name ?: "-"
        val companyAddressLine1 = receipt?.fisc_meta?.get("companyAddress1") ?: company.addressLine1 ?: "-"
        val companyAddressLine2 = receipt?.fisc_meta?.get("companyAddress2") ?: company.addressLine2 ?: ""
        val companyZip = receipt?.fisc_meta?.get("companyZip") ?: company.zip ?: ""
        val companyCity = receipt?.fisc_meta?.get("companyCity") ?: company.city ?: ""
        val companyId = receipt?.fisc_meta?.get("companyVatId") ?: company.vatId ?: ""

        val establishmentAddress1 = receipt?.fisc_meta?.get("establishmentAddress1") ?: establishment.addressLine1 ?: ""
        val establishmentAddress2 = receipt?.fisc_meta?.get("establishmentAddress2") ?: establishment.addressLine2 ?: ""
        val establishmentZip = receipt?.fisc_meta?.get("establishmentZip") ?: establishment.zip ?: ""
        val establishmentCity = receipt?.fisc_meta?.get("establishmentCity") ?: establishment.city ?: ""
        val responsible_person = receipt?.fisc_meta?.get("responsible_person") ?: establishment.responsiblePerson ?: ""

        printBuilder.newline()
            .addRow(register.toString(), align = EscPrintBuilderRow.Align.CENTER)
        printBuilder.newline()
        // The responsible person row needs both a non-empty value and the preference from
        // getCanPrintPerson.
        if (responsible_person.toString().length > 0 && getCanPrintPerson(model)) {
            printBuilder.addRow(
                context.getString(R.string.print_lbl_responsible_person) +
                        " $responsible_person", align = EscPrintBuilderRow.Align.CENTER
            )
        }
        // An empty company id produces an empty centered row, not a skipped one.
        printBuilder.addRow(prepareIdRowText(context, companyId.toString()), align = EscPrintBuilderRow.Align.CENTER)

        // The zip is not part of this test, so a zip on its own does not trigger the address
        // block.
        if (companyAddressLine1.toString().length > 0 || companyAddressLine2.toString().length > 0 || companyCity.toString().length > 0) {
            printBuilder
                .addRow(context.getString(R.string.print_lbl_company_address), align = EscPrintBuilderRow.Align.CENTER)
            prepareAddressInfo(
                companyAddressLine1.toString(),
                companyAddressLine2.toString(),
                companyZip.toString(),
                companyCity.toString()
            )
        }

        if (establishmentAddress1.toString().length > 0 || establishmentAddress2.toString().length > 0 || establishmentCity.toString().length > 0) {
            printBuilder
                .addRow(
                    context.getString(R.string.print_lbl_establishment_address),
                    align = EscPrintBuilderRow.Align.CENTER
                )
            prepareAddressInfo(
                establishmentAddress1.toString(),
                establishmentAddress2.toString(),
                establishmentZip.toString(),
                establishmentCity.toString()
            )
        }
    }

    /**
     * Reads PRINT_RESPONSIBLE_PERSON from the SHARED_PREFERENCES file. It defaults to true when
     * the key is absent or the model has no application context.
     */
    fun getCanPrintPerson(model: Model): Boolean {
        val sharedPrefs = model.applicationContext?.getSharedPreferences("SHARED_PREFERENCES", Context.MODE_PRIVATE)
        return sharedPrefs?.getBoolean("PRINT_RESPONSIBLE_PERSON", true) ?: true
    }

    /**
     * Writes two centered rows, street with building and then zip with city, joined through
     * printBuilder.concatNonEmpty.
     */
    protected fun prepareAddressInfo(
        street: String,
        building: String,
        zipCode: String,
        city: String
    ) = printBuilder
        .addRow(printBuilder.concatNonEmpty(street, building), align = EscPrintBuilderRow.Align.CENTER)
        .addRow(" " + printBuilder.concatNonEmpty(zipCode, city), align = EscPrintBuilderRow.Align.CENTER)

    /**
     * Returns the localized id label followed directly by the id, or "" when the id is null or
     * empty.
     */
    protected fun prepareIdRowText(
        context: Context,
        companyId: String? = ""
    ) =
        if (!companyId.isNullOrEmpty()) context.getString(R.string.print_lbl_oib) + companyId else ""

    /**
     * Fills a whole line with the given character, for example 32 '=' signs on a 32-column
     * printer.
     */
    protected fun addBlockSeparator(character: Char = '=') {
        printBuilder.addRow("".padEnd(printBuilder.charsPerLine.toInt(), character))
    }

    /**
     * Line total shown on the right: gross unit price times quantity (a missing quantity counts as
     * 1) plus the line's fee amount, formatted with the currency.
     */
    private fun getItemPrice(
        receiptLine: ReceiptLineEntity,
        lineFees: BigDecimal
    ): String {
        val grossUnitPrice = receiptLine.grossUnitPrice?.multiply(receiptLine.quantity ?: BigDecimal.ONE)
        return formatters.priceFormatter.formatValueToCurrency(grossUnitPrice?.add(lineFees), model = model)
    }

    /**
     * The discount is the line price minus gross unit price times quantity; for example 18.00 -
     * 10.00 x 2 = -2.00. An exactly zero difference returns "".
     */
    private fun getDiscountValue(
        receiptLine: ReceiptLineEntity
    ): String {
        val grossUnitPrice = receiptLine.grossUnitPrice?.multiply(receiptLine.quantity ?: BigDecimal.ONE)
        val discountValue = receiptLine.price?.subtract(grossUnitPrice)
        return if (discountValue?.compareTo(BigDecimal.ZERO) == 0) ""
        else formatters.priceFormatter.formatValueToCurrency(discountValue, model = model)
    }

    /**
     * Returns null when there is neither a non-zero percentage discount nor a non-zero amount
     * discount. It also returns null when the formatted value is empty or a zero amount in either
     * decimal style.
     */
    private fun getDiscountLabelAndValue(
        receiptLine: ReceiptLineEntity,
        context: Context
    ): Pair<String, String>? {
        var label = context.getString(R.string.print_label_discount_hr)
        val percentage = receiptLine.journalEntryPercentDiscount?.percentage
        val amount = receiptLine.journalEntryAmountDiscount?.grossAmount

        // The percentage is printed as its absolute value times 100, so 0.1 becomes " (10.00%)".
        // Amount discounts keep the bare label.
        if (percentage != null && percentage.compareTo(BigDecimal.ZERO) != 0) {
            label += " (${
                percentage.abs().multiply(BigDecimal(100))
                    .setScale(2, RoundingMode.HALF_UP)
                    .toPlainString()
            }%)"
        } else if (amount == null || amount.compareTo(BigDecimal.ZERO) == 0) {
            return null
        }

        val value = getDiscountValue(receiptLine)
        if (value.isEmpty() || value == "0.00" || value == "0,00") return null

        return label to value
    }

    /**
     * Splits the line into three columns that together use every character. For 32 chars it gives
     * 10/11/11, for 40 chars 13/13/14 and for 48 chars 16/16/16.
     */
    protected fun createTaxBreakdownRow(): EscPrintBuilderRow {

        // Floor division by three gives the base width; the remainder decides which columns get
        // the extra character.
        val firstColumnWidth = BigDecimal(printBuilder.charsPerLine).divide(BigDecimal(3), RoundingMode.FLOOR).setScale(0).toLong()

        val secondColumnWidth: Long
        val thirdColumnWidth: Long

        when {
            printBuilder.charsPerLine % 3 == 2L -> {
                secondColumnWidth = firstColumnWidth + 1
                thirdColumnWidth = secondColumnWidth
            }

            printBuilder.charsPerLine % 3 == 1L -> {
                secondColumnWidth = firstColumnWidth
                thirdColumnWidth = firstColumnWidth + 1
            }

            else -> {
                secondColumnWidth = firstColumnWidth
                thirdColumnWidth = secondColumnWidth
            }
        }

        // The middle column carries a space border (flags 3) so that the right-aligned net amount
        // does not run into its neighbours.
        return EscPrintBuilderRow(arrayOf(
            EscPrintBuilderRow.ColumnStyle(
                firstColumnWidth,
                EscPrintBuilderRow.TextStyle.NORMAL,
                EscPrintBuilderRow.Align.START
            ),
            EscPrintBuilderRow.ColumnStyle(
                secondColumnWidth,
                EscPrintBuilderRow.TextStyle.NORMAL,
                EscPrintBuilderRow.Align.END,
                border = EscPrintBuilderRow.ColumnBorder(borderChar = ' ', borderFlags = 3)
            ),
            EscPrintBuilderRow.ColumnStyle(
                thirdColumnWidth,
                EscPrintBuilderRow.TextStyle.NORMAL,
                EscPrintBuilderRow.Align.END
            )
        ))
    }

    /**
     * For each receipt line it prints the description with the unit symbol, then the quantity x
     * unit price with the line total, an optional discount row, an optional tax-exemption reason
     * and, where it applies, one VAT breakdown row per VAT entry.
     */
    protected fun prepareItemBreakdown(
        context: Context,
        receiptLines: List<ReceiptLineEntity>,
        hasPartner: Boolean?,
    ) {
        val ecrModel = (context.applicationContext as Application).ecrModel
        val exemptReason = context.getString(R.string.print_lbl_tax_exempt_reason_hr)

        // The products/unit header row is printed only when there is at least one line.
        if (receiptLines.isNotEmpty()) {
            printBuilder.addTwoColumnRow(
                leftText = context.getString(R.string.print_lbl_products_hr),
                rightText = context.getString(R.string.print_lbl_unit_of_measure_hr),
                rightColAlign = EscPrintBuilderRow.Align.END,
            )
        }

        receiptLines.forEach { item ->
            val product = item.journalEntryItem?.productId
                ?.let { productId -> ecrModel.productProvider.getProductById(productId) }
            // The fee is taken from the first matching source: the journal fee for volatile-price
            // products, any journal fee, the product's priceWithFees minus its price, and finally
            // the price of the feeId product. Each is multiplied by quantity; for example (1.10 -
            // 1.00) x 3 = 0.30.
            val fee: BigDecimal = (
                    if (product?.isVolatilePrice == true)
                        item.journalEntryItem?.fee?.multiply(item.quantity) ?: BigDecimal.ZERO

                    else if (item.journalEntryItem?.fee != null)
                        item.journalEntryItem?.fee?.multiply(item.quantity) ?: BigDecimal.ZERO

                    else if (product?.priceWithFees != null) {
                        (product.priceWithFees?.subtract(product.price) ?: BigDecimal.ZERO)
                            .multiply(item.quantity ?: BigDecimal.ONE)

                    } else if (item.journalEntryItem?.feeId != null) {
                        // This branch runs only when feeId is non-null, which makes the !!
                        // operator hold here.
                        ecrModel.productProvider.getProductById(item.journalEntryItem?.feeId!!)
                            ?.let { flavorProduct ->
                                flavorProduct.price?.multiply(item.quantity)
                            } ?: BigDecimal.ZERO
                    } else BigDecimal.ZERO

                    )


            val description = item.description ?: "-"
            // Despite its name, this value is the measuring-unit symbol, which is shown in the
            // right column next to the description.
            val vatRatePercent = getSymbolOfMeasureUnit(item)
            // Unit price including the per-unit journal fee, used whenever the fee has to be
            // visible inside the unit price.
            val unitPriceForFees = (item.grossUnitPrice?.add(item.journalEntryItem?.fee ?: BigDecimal.ZERO)) ?: BigDecimal.ZERO

            val grossUnitPriceOrZero = item.grossUnitPrice ?: BigDecimal.ZERO
            // Fee-inclusive unit prices are printed without a currency symbol. They apply to
            // volatile-price products, to products whose priceWithFees is above the gross unit
            // price, and to lines that have both a fee and a feeId. Other lines show the plain
            // gross unit price with its currency.
            val grossCostPriceAndQuantity = if (product?.isVolatilePrice == true)
                formatters.priceFormatter.formatValue(unitPriceForFees) else if (product?.priceWithFees != null && product.priceWithFees?.compareTo(grossUnitPriceOrZero) == 1)
                formatters.priceFormatter.formatValue(unitPriceForFees)

            else if (item.journalEntryItem?.fee != null && item.journalEntryItem?.feeId != null) formatters.priceFormatter.formatValue(unitPriceForFees)
            else formatters.priceFormatter.formatValueToCurrency(
                item.grossUnitPrice,
                model = model,
            )


            val receiptLineWeightProductDecimalCount = item.weightProductDecimalCount
            // A decimal count of 99 or a missing count falls back to two decimals.
            val decimalPlaces = receiptLineWeightProductDecimalCount?.takeIf { count -> count != 99 } ?: 2
            val quantity = formatQuantity(item.quantity, decimalPlaces)

            val calculation = " $quantity x $grossCostPriceAndQuantity"
            val price = getItemPrice(item, fee)

            printBuilder.addTwoColumnRow(
                leftText = description,
                rightText = vatRatePercent,
                rightColAlign = EscPrintBuilderRow.Align.END,
            )

            // Prepare and print item calculation and total
            val widthLeftAndRight = calculation.length + price.length

            // When the calculation and the total do not fit on one line together, they go on two
            // rows, with the total right-aligned on the second.
            if (widthLeftAndRight >= printBuilder.charsPerLine) {
                printBuilder.addRow(calculation)
                    .addRow(text = price, align = EscPrintBuilderRow.Align.END)
            } else {
                printBuilder
                    .addTwoColumnRow(
                        leftText = calculation,
                        rightText = price,
                    )
            }

            getDiscountLabelAndValue(item, context)?.let { (label, value) ->
                printBuilder.addTwoColumnRow(" $label", value)
            }

            // Print tax exemption row
            if (product != null &&
                product.croatiaProduct?.exemptFromTax == true &&
                !product.croatiaProduct?.exemptFromTaxReason.isNullOrEmpty()
            ) {
                // An exempt product's own reason takes precedence. Lines without a product use the
                // reason on their first VAT entry.
                printBuilder.addRow("$exemptReason: ")
                printBuilder.addRow(product.croatiaProduct?.exemptFromTaxReason.toString())
            } else if (product == null && !item.journalEntryVats.isNullOrEmpty() && !item.journalEntryVats?.get(0)?.taxExemptReason.isNullOrEmpty()) {
                printBuilder.addRow("$exemptReason: ")
                printBuilder.addRow(item.journalEntryVats?.get(0)?.taxExemptReason.toString())
            }

            // Tax breakdown is printed for items without product, or for non-exempt products when there is a partner
            if (product != null && (hasPartner != true || product.croatiaProduct?.exemptFromTax == true))
                // Acts as a continue. Products print no VAT rows unless there is a partner and the
                // product is not tax exempt.
                return@forEach

            item.journalEntryVats?.forEach { vat ->
                val vatDefinition = vat.getVat(ecrModel)
                // VAT definitions with this id get no breakdown row.
                if (vatDefinition?.id == "CROVAT0") return@forEach
                var vatLabel = " " + getVatLabel((vatDefinition?.label ?: ""))
                if (vatDefinition != null && vatDefinition?.label != null) {
                    // Labels that contain the consumption-tax mark have "PDV" removed, so the
                    // prefix added by getVatLabel disappears again.
                    if (vatDefinition.label?.contains(CONSUMPTION_TAX_MARK) == true)
                        vatLabel = vatLabel.replace("PDV", "")
                }
                val vatRate = vat.rate ?: BigDecimal.ZERO
                // Net amount is the line price minus the line's unit VAT. A missing price gives
                // zero and a missing VAT is treated as zero.
                val netAmount: BigDecimal = item.price.let {
                    it?.subtract(item.unitVat ?: BigDecimal.ZERO)
                } ?: BigDecimal.ZERO

                // Prepare and print taxes breakdown
                val row = createTaxBreakdownRow()
                // Columns are label, net amount and rate, with both numbers rounded half-up to two
                // places.
                printBuilder.addRow(
                    row.writeToRow(
                        *arrayOf(
                            vatLabel,
                            netAmount.setScale(2, RoundingMode.HALF_UP).toString(),
                            vatRate.setScale(2, RoundingMode.HALF_UP).toString()
                        )
                    )
                )
            }
        }
    }

    /**
     * Prints one row per collected fee, framed by blank lines. Because the map is a HashMap, the
     * row order follows its iteration order, not the order in which fees were added.
     */
    protected fun prepareFees(fees: HashMap<String, FeeType>) {

        if (fees.isNotEmpty()) {
            printBuilder.newline(2)

            for ((_, value) in fees) {
                printBuilder.addTwoColumnRow(
                    leftText = value.feeName,
                    rightText = value.feeAmount,
                    leftColAlign = EscPrintBuilderRow.Align.START,
                    rightColAlign = EscPrintBuilderRow.Align.END,
                )
            }

            printBuilder.newline()
        }
    }

    /**
     * The year is taken from the document date. Earlier years use the HRK code and later ones the
     * configured base currency. If no symbol is found, the euro symbol is returned.
     */
    fun getCurrencySymbolForWarehouseDocs(
        document: WarehouseDocumentEntity
    ): String {
        val format = SimpleDateFormat("yyyy", Locale.getDefault())
        val currentYear = format.format(document.warehouseDocumentDate).toInt()
        val baseCurrency = model.configService.config.currency.baseCurrency
        val currencyCode = (if (currentYear < yearFilter2023) Const.Currencies.HRK.code else baseCurrency?.code)

        return (context.applicationContext as? Application)?.ecrModel?.currenciesManager?.getFromCode(
            currencyCode ?: Const.Currencies.EURO.symbol
        )?.symbol ?: Const.Currencies.EURO.symbol
    }

    /**
     * Adds the fee contribution of one receipt line into the fees map shared across a receipt's
     * lines, merging by product id through addFee.
     */
    protected fun addToFees(context: Context, receiptItem: ReceiptLineEntity, fees: HashMap<String, FeeType>) {
        val ecrModel = (context.applicationContext as? Application)?.ecrModel

        // First case: We have a hierarchy main-item + flavor where the fee is stored on the flavor
        receiptItem.journalEntryItem?.feeId?.let { feeId ->

            // We check if the main product has selected flavor. If fee is 0, the flavor is returnable packaging for that main product, so it is not added as a fee here
            val fee = receiptItem.journalEntryItem?.fee
            // The return@let leaves only this block, so a zero fee skips the return below and
            // falls through to the second and third cases.
            if (receiptItem.journalEntryItem != null && fee != null && fee.signum() == 0) return@let

            receiptItem.journalEntryItem?.feeId?.let { feeId ->
                val product = ecrModel?.productProvider?.getProductById(feeId)
                // The amount is the journal fee times quantity, or else the fee product's price
                // times quantity, rounded half-up to two places.
                addFee(
                    feeId,
                    receiptItem.journalEntryItem?.feeName ?: receiptItem.description,
                    (receiptItem.journalEntryItem?.fee?.multiply(receiptItem.quantity)
                        ?: product?.price?.multiply(receiptItem.quantity))?.setScale(
                        2,
                        RoundingMode.HALF_UP
                    ),
                    fees
                )
            }
            // This returns from addToFees, so a line with a non-zero fee on a feeId is counted
            // only once.
            return
        }

        // Second case: This is a different product which is set up to be a fee
        val product =
            receiptItem.journalEntryItem?.productId?.let { productId ->
                ecrModel?.productProvider?.getProductById(
                    productId
                )
            }
        product?._id?.let {
            // Returnable products are listed as fees only while useFeesAsProducts is on; their
            // amount is the full line price.
            if (product.isReturnable == true && ecrModel?.useFeesAsProducts?.get() == true) {
                val fee = receiptItem.journalEntryItem?.fee
                // As above, this leaves only the let block; the third case then does not apply,
                // because it requires a non-returnable product.
                if (receiptItem.journalEntryItem != null && fee != null && fee.signum() == 0) return@let


                addFee(it, product.name ?: receiptItem.description, receiptItem.price, fees)

                return
            }
        }

        // Third case: Returnable packaging
        if (product?.isReturnable != true && ecrModel?.useFeesAsProducts?.get() == false) {
            val fee = receiptItem.journalEntryItem?.fee
            if (receiptItem.journalEntryItem != null && fee != null && fee.signum() == 0) return
            product?.returnablePackaging?.forEach { packagingProductId ->
                ecrModel.productProvider.getProductById(packagingProductId)?.let {
                    val name = it.name
                    // Each packaging product adds line quantity times its own price, keyed by the
                    // packaging product's id.
                    val quantity = receiptItem.quantity?.multiply(it.price)
                    addFee(packagingProductId, name, quantity, fees)
                }
            }
        }
    }

    /**
     * Fees are keyed by the product id's Base64 form and kept as decimal strings. A repeated id is
     * re-parsed and summed, for example "1.00" plus 0.50 becomes "1.50".
     */
    private fun addFee(
        productId: EntityId,
        productName: String?,
        price: BigDecimal?,
        fees: HashMap<String, FeeType>
    ) {
        val id = productId.toBase64String()
        if (fees.contains(id)) {
            fees[id]?.feeAmount = (
                    (
                            BigDecimal(fees[id]?.feeAmount ?: "0")
                            ).add(
                            price ?: BigDecimal.ZERO
                        )).toString()
        } else {
            val fee = FeeType()
            fee.feeName = productName
            // A null price is stored as zero, matching how later additions to the same id treat
            // a missing price.
            fee.feeAmount = (price ?: BigDecimal.ZERO).toString()
            fees[id] = fee
        }
    }

    /**
     * True only when neither the base nor the foreign currency is the euro, which is when a
     * separate euro row is still needed.
     */
    protected fun shouldAddEuroBreakdown(baseSymbol: String, foreignSymbol: String): Boolean {
        val euroSymbol = Const.Currencies.EURO.symbol
        return euroSymbol != baseSymbol && euroSymbol != foreignSymbol
    }

    /**
     * Uses the first active registered currency whose code equals the euro code. Any missing code,
     * rate, manager entry or symbol returns null. A failed conversion gives an amount of zero
     * rather than null.
     */
    protected fun getEuroInfo(total: BigDecimal): CurrencyInfo? {
        val euro = model.configService.config.currency.getAllRegisteredCurrencies()
            .firstOrNull { it.active == true && Const.Currencies.EURO.code.contentEquals(it.code ?: "") }
            ?: return null

        val euroCode = euro.code ?: return null
        val euroRate = euro.exchangeRate ?: return null
        val fromCode = model.currenciesManager.getFromCode(euroCode) ?: return null
        val symbol = fromCode.symbol ?: return null

        val euroAmount = model.currenciesManager
            .calculateAmountInForeignCurrency(total, euroCode)
            ?: BigDecimal.ZERO

        return CurrencyInfo(symbol, euroRate, euroAmount)
    }

    /**
     * Prints the amount in the foreign currency and the exchange-rate row. swapOrder puts the rate
     * row first.
     */
    protected fun addCurrencyBreakdown(
        foreignCurrency: CurrencyInfo,
        amountInForeignCurrencyLabel: String,
        exchangeRateLabel: String,
        baseCurrencySymbol: String,
        swapOrder: Boolean = false
    ) {
        val priceFormatter = formatters.priceFormatter
        val formattedAmount = priceFormatter.formatValueToCurrency(foreignCurrency.total, model = model)

        // A blank symbol logs an error and prints neither row, even though the amount has already
        // been formatted.
        if (foreignCurrency.symbol.isNullOrBlank()) {
            Log.e("ReceiptPrintJob", "Foreign currency symbol is null")
            return
        }

        if (swapOrder) addExchangeRate(
            exchangeRateLabel,
            foreignCurrency,
            baseCurrencySymbol
        )

        printBuilder.addTwoColumnRow(
            leftText = amountInForeignCurrencyLabel,
            rightText = appendCurrency(formattedAmount, foreignCurrency.symbol)
        )

        if (!swapOrder) addExchangeRate(
            exchangeRateLabel,
            foreignCurrency,
            baseCurrencySymbol
        )
    }

    /**
     * Prints "1 <foreign symbol> = <rate> <base symbol>", with the rate in BigDecimal's default
     * string form.
     */
    protected fun addExchangeRate(
        exchangeRateLabel: String,
        foreignCurrency: CurrencyInfo,
        baseCurrencySymbol: String
    ) {
        val left = appendCurrency("1", foreignCurrency.symbol)
        val right = appendCurrency(foreignCurrency.exchangeRate.toString(), baseCurrencySymbol)
        printBuilder.addTwoColumnRow(
            leftText = exchangeRateLabel,
            rightText = "$left = $right"
        )
    }

    /**
     * Holds what addCurrencyBreakdown needs: the symbol, the rate against the base currency and
     * the total already converted into that currency.
     */
    inner class CurrencyInfo(
        val symbol: String,
        val exchangeRate: BigDecimal,
        val total: BigDecimal
    )

    companion object {
        const val DEFAULT_DECIMAL_PLACES = 2
        /**
         * VAT labels that contain this text are treated as consumption tax and lose the "PDV"
         * wording in the breakdown.
         */
        const val CONSUMPTION_TAX_MARK = "PNP"
    }
}
