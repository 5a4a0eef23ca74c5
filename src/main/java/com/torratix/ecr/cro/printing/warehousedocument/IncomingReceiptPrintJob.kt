/*
 * Builds the printable text of an incoming warehouse receipt for a POS printer, entirely at
 * construction time. The init block runs the header, products and footer sections in a fixed
 * order, each appending rows to the inherited printBuilder. Each section reads its labels through
 * a locale-wrapped context taken from the print data. The header carries the document identity,
 * company and establishment data, the date and an optional supplier block. The products section
 * prints per-item prices and line totals while it accumulates four document totals, which it
 * prints after the last item. The finished text is stored in the inherited text field.
 */
package com.torratix.ecr.cro.printing.warehousedocument

import android.content.Context
import android.util.Log
import com.torratix.ecr.Application
import com.torratix.ecr.FormatterRegistry
import com.torratix.ecr.cro.R
import com.torratix.ecr.cro.printing.PosJobCommon
import com.torratix.ecr.formatters.DateFormats
import com.torratix.ecr.utils.LocalizedContext
import com.torratix.ecrmodel.config.sections.CompanyConfigSection
import com.torratix.ecrmodel.config.sections.EstablishmentConfigSection
import com.torratix.ecrmodel.entity.printer.PrinterEntity
import com.torratix.ecrmodel.entity.warehousedocument.WarehouseDocumentEntity
import com.torratix.ecrmodel.entity.warehousedocumentitem.WarehouseDocumentItemEntity
import com.torratix.ecrmodel.print.jobs.EscPrintBuilderRow
import com.torratix.ecrmodel.print.jobs.WarehouseDocumentPrintData
import java.math.BigDecimal
import java.math.RoundingMode

/**
 * Receives the Android context, the document data, the target printer and the formatter registry,
 * and passes the printer, formatters and context to PosJobCommon; no public methods are added
 * beyond construction.
 */
class IncomingReceiptPrintJob(
    context: Context,
    printData: WarehouseDocumentPrintData,
    printerEntity: PrinterEntity,
    formatters: FormatterRegistry
) : PosJobCommon(printerEntity, formatters, context) {

    init {
        // Wraps the context with the print data's default locale; every label lookup in the
        // section methods goes through this wrapped context rather than the raw one.
        val croatiaContext = LocalizedContext(context, printData.defaultLocale)
        prepareHeader(croatiaContext, printData.warehouseDocument, printData.company, printData.establishment)
        prepareProducts(croatiaContext, printData.warehouseDocumentItems, printData.warehouseDocument)
        prepareFooter(croatiaContext, printData.warehouseDocument)
        // Sections must run before this point because text is read from the builder only once,
        // right after the three trailing blank lines; anything appended later would not appear in
        // text.
        printBuilder.newline(3L)
        text = printBuilder.getText()
        // Writes the whole generated receipt text to the debug log under a generic tag.
        Log.d("tag", "wh $text")
    }

    private fun prepareHeader(
        context: Context,
        warehouseDocument: WarehouseDocumentEntity,
        company: CompanyConfigSection,
        establishment: EstablishmentConfigSection
    ) {
        val dateTimeLabel = context.getString(R.string.print_lbl_datetime)
        val establishmentMarkLabel = context.getString(R.string.print_lbl_establishment_mark_hr)
        val posMarkLabel = context.getString(R.string.print_lbl_pos_mark_hr)
        val documentNumberLabel = context.getString(R.string.print_lbl_name)
        val typeOfIncomingLabel = context.getString(R.string.print_lbl_type)
        val incomingReceiptLabel = context.getString(R.string.print_lbl_incoming_receipt_hr)
        val documentOrdNumberLabel = context.getString(R.string.print_lbl_receipt_number_hr)
        // The receipt title opens the header, surrounded by blank lines and aligned to the start.
        printBuilder
            .newline()
            .addRow(incomingReceiptLabel, align = EscPrintBuilderRow.Align.START)
            .newline()
        // The label's own length is passed as the third argument for the three identity rows and
        // the establishment mark; the POS mark and date rows omit it.
        printBuilder.addTwoColumnRow(
            documentNumberLabel,
            "${warehouseDocument.warehouseDocumentNumber}",
            documentNumberLabel.length.toLong(),
            rightColAlign = EscPrintBuilderRow.Align.START
        )
        // When incomingReceiptType is null, the string template renders the literal text "null" in
        // the right column.
        printBuilder.addTwoColumnRow(
            typeOfIncomingLabel,
            "${warehouseDocument.incomingReceiptType?.getLocalisedString(context.resources)}",
            typeOfIncomingLabel.length.toLong(),
            rightColAlign = EscPrintBuilderRow.Align.START
        )
        printBuilder.addTwoColumnRow(
            documentOrdNumberLabel,
            "${warehouseDocument.warehouseDocumentOrdinalNumber}",
            documentOrdNumberLabel.length.toLong(),
            rightColAlign = EscPrintBuilderRow.Align.START
        )

        // Company and establishment details come from the inherited prepareCompanyInfo, placed
        // between the identity rows and the establishment marks.
        prepareCompanyInfo(null, company, establishment, false, true)
        val establishmentMark = establishment.establishmentMark
        val posMark = establishment.posMark
        // Each mark row is added only when its value is non-null, so either, both or neither may
        // appear.
        if (establishmentMark != null) {
            printBuilder.addTwoColumnRow(
                establishmentMarkLabel,
                "$establishmentMark",
                establishmentMarkLabel.length.toLong(),
                rightColAlign = EscPrintBuilderRow.Align.START
            )
        }
        if (posMark != null) {
            printBuilder.addTwoColumnRow(
                posMarkLabel,
                "$posMark",
                rightColAlign = EscPrintBuilderRow.Align.START
            )
        }

        // The document date is held as a long and rendered with the shared DATETIME format.
        val dateTimeLong = warehouseDocument.warehouseDocumentDate
        val dateTime = getFormattedDate(dateTimeLong, DateFormats.DATETIME)
        printBuilder.addTwoColumnRow(
            dateTimeLabel, dateTime, rightColAlign = EscPrintBuilderRow.Align.START
        )
        // The supplier block is appended last in the header, after the date row.
        prepareSupplier(context, warehouseDocument)
    }

    private fun prepareSupplier(
        context: Context,
        warehouseDocument: WarehouseDocumentEntity
    ) {
        // The whole supplier block, including OIB, VAT id and receipt number, is skipped when the
        // name is null or empty.
        if (warehouseDocument.supplierName.isNullOrEmpty()) return
        val supplierLabel = context.getString(R.string.print_lbl_supplier)
        val supplierNameLabel = context.getString(R.string.print_lbl_supplier_name)
        val supplierOibLabel = context.getString(R.string.print_lbl_oib)
        val supplierReceiptNumberLabel = context.getString(R.string.print_lbl_supplier_receipt_number)
        printBuilder
            .addRow(supplierLabel, align = EscPrintBuilderRow.Align.START)
        // After the guard above, this branch always runs.
        warehouseDocument.supplierName?.let {
            printBuilder.addRow("$supplierNameLabel $it", align = EscPrintBuilderRow.Align.START)
        }
        val supplierCompanyId = warehouseDocument.supplierCompanyId
        // A value equal to the literal string "null" is treated as absent, as well as a real null.
        if (supplierCompanyId != null && supplierCompanyId != "null") {
            printBuilder.addRow("$supplierOibLabel $supplierCompanyId", align = EscPrintBuilderRow.Align.START)
        }
        val supplierVatId = warehouseDocument.supplierVatId
        // The VAT id is printed under the same OIB label as the company id, so both rows can carry
        // identical captions.
        if (supplierVatId != null && supplierVatId != "null") {
            printBuilder.addRow("$supplierOibLabel $supplierVatId", align = EscPrintBuilderRow.Align.START)
        }
        // The supplier receipt number is printed only when both the Croatian sub-entity and its
        // number are non-null.
        warehouseDocument.croatiaWarehouseDocumentEntity?.let {
            it.supplierReceiptNumber?.let {
                printBuilder.addRow("$supplierReceiptNumberLabel $it", align = EscPrintBuilderRow.Align.START)
            }
        }
    }

    private fun prepareProducts(
        context: Context,
        warehouseDocumentItems: List<WarehouseDocumentItemEntity>,
        warehouseDocument: WarehouseDocumentEntity
    ) {
        printBuilder.newline()
        val productsLabel = context.getString(R.string.print_lbl_products_hr)
        printBuilder.addRow(productsLabel, align = EscPrintBuilderRow.Align.START)
        addBlockSeparator()

        val productQuantityLabel = context.getString(R.string.print_lbl_quantity_hr)
        val netPurchasePriceLabel = context.getString(R.string.print_lbl_purchase_price_hr_net)
        val netSellingPriceLabel = context.getString(R.string.print_lbl_selling_price_hr_net)
        val vatPurchasePriceLabel = context.getString(R.string.print_lbl_purchase_price_hr_vat)
        val vatSellingPriceLabel = context.getString(R.string.print_lbl_selling_price_hr_vat)
        val netTotalLabel = context.getString(R.string.print_lbl_net_purchase_price_total)
        val grossTotalPurchaseLabel = context.getString(R.string.print_lbl_gross_purchase_price_total)
        val netTotalSellingLabel = context.getString(R.string.print_lbl_net_selling_price_total)
        val grossTotalSellingLabel = context.getString(R.string.print_lbl_gross_selling_price_total)
        val grossTotalWithVatTotalPurchaseLabel = context.getString(R.string.print_lbl_gross_purchase_full)
        val grossTotalWithVatTotalSellingLabel = context.getString(R.string.print_lbl_gross_selling_full)
        val totalLabel = context.getString(R.string.print_lbl_total_hr)

        // The application context is cast to Application to reach ecrModel, which supplies the
        // product and measuring-unit lookups below.
        val ecrModel = (context.applicationContext as Application).ecrModel
        // totalCost and totalPrice sum gross cost and gross selling line totals. The two VAT
        // totals sum, per item, the rounded gross line total minus the rounded net line total.
        var totalCost = BigDecimal.ZERO
        var totalPrice = BigDecimal.ZERO
        var totalVatPurchase = BigDecimal.ZERO
        var totalVatSale = BigDecimal.ZERO
        for (item in warehouseDocumentItems) {
            // A missing price counts as zero and a missing quantity as one. The running sum is
            // rounded to two places after each item; for example, gross cost 1.255 with quantity 2
            // adds 2.510, and the sum becomes 2.51.
            totalCost = (totalCost + ((item.grossCostPrice
                ?: BigDecimal.ZERO) * (item.quantity
                ?: BigDecimal.ONE))).setScale(2, RoundingMode.HALF_UP)
            totalPrice = (totalPrice + ((item.grossSellingPrice
                ?: BigDecimal.ZERO) * (item.quantity
                ?: BigDecimal.ONE))).setScale(2, RoundingMode.HALF_UP)

            // The measuring unit is found only through the catalog product, so an item without
            // productId or without a catalog match has no unit.
            val catalogItem = item.productId?.let { productId ->
                ecrModel.productProvider.getProductById(productId)
            }
            val measuringUnit = catalogItem?.measuringUnitId?.let {
                ecrModel.configService.config.measuringUnit.getMeasuringUnit(it)
            }

            val productName = item.productName
            val quantity = formatQuantity(item.quantity)

            // A missing unit or product name renders as the text "null" in this row.
            printBuilder.addTwoColumnRow("$productName", "${measuringUnit?.name}", rightColAlign = EscPrintBuilderRow.Align.END)
            printBuilder.addTwoColumnRow(productQuantityLabel, quantity, rightColAlign = EscPrintBuilderRow.Align.END)
            // Unit prices are rounded to two places for display; a null price prints as "null",
            // unlike the line totals below, which treat it as zero.
            printBuilder.addTwoColumnRow(
                netPurchasePriceLabel,
                "${item.netCostPrice?.setScale(2, RoundingMode.HALF_UP)}",
                rightColAlign = EscPrintBuilderRow.Align.END
            )
            printBuilder.addTwoColumnRow(
                vatPurchasePriceLabel,
                "${item.grossCostPrice?.setScale(2, RoundingMode.HALF_UP)}",
                rightColAlign = EscPrintBuilderRow.Align.END
            )
            ((item.netCostPrice
                ?: BigDecimal.ZERO) * (item.quantity ?: BigDecimal.ONE)).setScale(2, RoundingMode.HALF_UP).let {
                // Line-total rows are omitted when the rounded total is zero, for example when the
                // net cost price is missing or rounds to 0.00.
                if (it.signum() != 0)
                    printBuilder.addTwoColumnRow(netTotalLabel, it.toString(), rightColAlign = EscPrintBuilderRow.Align.END)
            }
            ((item.grossCostPrice ?: BigDecimal.ZERO) * (item.quantity ?: BigDecimal.ONE)).setScale(
                2,
                RoundingMode.HALF_UP
            ).let {
                if (it.signum() != 0)
                    printBuilder.addTwoColumnRow(grossTotalPurchaseLabel, it.toString(), rightColAlign = EscPrintBuilderRow.Align.END)
            }

            printBuilder.addTwoColumnRow(
                netSellingPriceLabel,
                "${item.netSellingPrice?.setScale(2, RoundingMode.HALF_UP)}",
                rightColAlign = EscPrintBuilderRow.Align.END
            )
            printBuilder.addTwoColumnRow(
                vatSellingPriceLabel,
                "${item.grossSellingPrice?.setScale(2, RoundingMode.HALF_UP)}",
                rightColAlign = EscPrintBuilderRow.Align.END
            )
            ((item.netSellingPrice ?: BigDecimal.ZERO) * (item.quantity ?: BigDecimal.ONE)).setScale(
                2,
                RoundingMode.HALF_UP
            ).let {
                if (it.signum() != 0)
                    printBuilder.addTwoColumnRow(netTotalSellingLabel, it.toString(), rightColAlign = EscPrintBuilderRow.Align.END)
            }
            ((item.grossSellingPrice ?: BigDecimal.ZERO) * (item.quantity ?: BigDecimal.ONE)).setScale(
                2,
                RoundingMode.HALF_UP
            ).let {
                if (it.signum() != 0)
                    printBuilder.addTwoColumnRow(grossTotalSellingLabel, it.toString(), rightColAlign = EscPrintBuilderRow.Align.END)
            }
            ((item.grossCostPrice ?: BigDecimal.ZERO) * (item.quantity ?: BigDecimal.ONE)).setScale(
                2,
                RoundingMode.HALF_UP
            ).subtract(
                ((item.netCostPrice ?: BigDecimal.ZERO) * (item.quantity
                    ?: BigDecimal.ONE)).setScale(2, RoundingMode.HALF_UP)
            ).let {
                // With gross 12.50, net 10.00 and quantity 3, this adds 37.50 − 30.00 = 7.50. Both
                // operands are already at scale 2, so the accumulator needs no further rounding.
                totalVatPurchase += it
            }
            ((item.grossSellingPrice ?: BigDecimal.ZERO) * (item.quantity ?: BigDecimal.ONE)).setScale(
                2,
                RoundingMode.HALF_UP
            ).subtract(
                ((item.netSellingPrice ?: BigDecimal.ZERO) * (item.quantity
                    ?: BigDecimal.ONE)).setScale(2, RoundingMode.HALF_UP)
            ).let {
                // Same difference as above, computed from the selling prices instead of the cost
                // prices.
                totalVatSale += it
            }
            // A dashed separator goes between items but not after the last. indexOf returns the
            // first equal element, so a final item equal to an earlier one still gets a separator
            // after it.
            if (warehouseDocumentItems.indexOf(item) != warehouseDocumentItems.size - 1)
                addBlockSeparator('-')
        }
        // A full separator closes the item list before the totals.
        addBlockSeparator()
        val vatPurchaseTotalLabel = context.getString(R.string.print_lbl_vat_purchase_total)
        val vatSellingTotalLabel = context.getString(R.string.print_lbl_vat_selling_total)
        printBuilder.addRow(totalLabel, align = EscPrintBuilderRow.Align.START)
        // Each total is followed by the currency symbol resolved for this warehouse document.
        printBuilder.addTwoColumnRow(
            grossTotalWithVatTotalPurchaseLabel,
            "$totalCost ${getCurrencySymbolForWarehouseDocs(warehouseDocument)}",
            rightColAlign = EscPrintBuilderRow.Align.END
        )
        printBuilder.addTwoColumnRow(
            vatPurchaseTotalLabel,
            "$totalVatPurchase ${getCurrencySymbolForWarehouseDocs(warehouseDocument)}",
            rightColAlign = EscPrintBuilderRow.Align.END
        )
        printBuilder.addTwoColumnRow(
            grossTotalWithVatTotalSellingLabel,
            "$totalPrice ${getCurrencySymbolForWarehouseDocs(warehouseDocument)}",
            rightColAlign = EscPrintBuilderRow.Align.END
        )
        printBuilder.addTwoColumnRow(
            vatSellingTotalLabel,
            "$totalVatSale ${getCurrencySymbolForWarehouseDocs(warehouseDocument)}",
            rightColAlign = EscPrintBuilderRow.Align.END
        )

    }

    /**
     * Appends the footer message and the localized URL line, both centered, after a blank line.
     */
    private fun prepareFooter(context: Context, warehouseDocument: WarehouseDocumentEntity) {
        val footerText = context.getString(R.string.print_footer_message)
        val footerCroatiaUrlText = context.getString(R.string.print_footer_url_hr)
        printBuilder
            .newline()
            .addRow(footerText, align = EscPrintBuilderRow.Align.CENTER)
            .addRow(footerCroatiaUrlText, align = EscPrintBuilderRow.Align.CENTER)
    }
}
