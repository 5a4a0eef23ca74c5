/*
 * Builds the printable text of a return-to-supplier slip. The constructor appends to the inherited
 * printBuilder in a fixed order: the header with company, establishment, date, note and supplier,
 * then one block per returned item, then the footer and three blank lines. Only after that does it
 * take the text through finalizeText. Item blocks look up each product and its measuring unit
 * through the Application's ecrModel. Prices and totals are suffixed with the currency symbol
 * chosen for the document.
 */
package com.torratix.ecr.cro.printing.warehousedocument

import android.content.Context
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
import java.math.RoundingMode

/**
 * ESC/POS print job for a return-to-supplier warehouse document receipt.
 */
class ReturnIncomingReceiptPrintJob(
    context: Context,
    printData: WarehouseDocumentPrintData,
    printerEntity: PrinterEntity,
    formatters: FormatterRegistry
) : PosJobCommon(printerEntity, formatters, context = context) {

    init {
        // All labels are read through this wrapper, built with the print data's default locale.
        val ctx = LocalizedContext(context, printData.defaultLocale)

        prepareHeader(ctx, printData.warehouseDocument, printData.company, printData.establishment)
        prepareProducts(ctx, printData.warehouseDocumentItems, printData.warehouseDocument)
        prepareFooter(ctx, printData.warehouseDocument)
        // The three trailing blank lines are appended before finalizeText, so they are part of
        // text.
        printBuilder.newline(3)

        text = finalizeText()
    }

    private fun prepareHeader(
        ctx: Context,
        warehouseDocument: WarehouseDocumentEntity,
        company: CompanyConfigSection,
        establishment: EstablishmentConfigSection
    ) = printBuilder.apply {
        val lblDateTime = ctx.getString(R.string.print_lbl_datetime)
        val lblEstablishmentMark = ctx.getString(R.string.print_lbl_establishment_mark_hr)
        val lblPosMark = ctx.getString(R.string.print_lbl_pos_mark_hr)
        val lblName = ctx.getString(R.string.print_lbl_name)

        // Header
        val heading = ctx.getString(R.string.print_lbl_return_to_supplier_hr)
        newline().addRow(heading, align = EscPrintBuilderRow.Align.START).newline()

        // The document number sits beside the name label, which also passes its length as a third
        // argument, as the establishment-mark row does.
        addTwoColumnRow(lblName, warehouseDocument.warehouseDocumentNumber.toString(), lblName.length.toLong(), rightColAlign = EscPrintBuilderRow.Align.START)

        prepareCompanyInfo(null, company, establishment,
            false, true
        )

        if (establishment.establishmentMark != null) {
            addTwoColumnRow(lblEstablishmentMark, establishment.establishmentMark.toString(), lblEstablishmentMark.length.toLong(), rightColAlign = EscPrintBuilderRow.Align.START)
        }

        if (establishment.posMark != null) {
            addTwoColumnRow(lblPosMark, establishment.posMark.toString(), rightColAlign = EscPrintBuilderRow.Align.START)
        }

        addTwoColumnRow(
            lblDateTime,
            getFormattedDate(warehouseDocument.warehouseDocumentDate, DateFormats.DATETIME),
            rightColAlign = EscPrintBuilderRow.Align.START
        )

        prepareNote(ctx, warehouseDocument)
        // The supplier block comes after the note and is the last part of the header.
        prepareSupplier(ctx, warehouseDocument)
    }

    private fun prepareSupplier(ctx: Context, warehouseDocument: WarehouseDocumentEntity) = printBuilder.apply {
        // The whole supplier block, including its title row, is skipped when supplierName is null
        // or empty. The ID rows below are each checked separately.
        if (warehouseDocument.supplierName?.isNotEmpty() == true) {
            val lblSupplier = ctx.getString(R.string.print_lbl_supplier)
            val lblName = ctx.getString(R.string.print_lbl_supplier_name)
            val lblOib = ctx.getString(R.string.print_lbl_oib)

            addRow(lblSupplier, align = EscPrintBuilderRow.Align.START)

            if (warehouseDocument.supplierName != null)
                addRow("$lblName ${warehouseDocument.supplierName}", align = EscPrintBuilderRow.Align.START)

            // A literal "null" string is treated the same as a missing value. Both the company ID
            // and the VAT ID rows use the OIB label.
            if (warehouseDocument.supplierCompanyId != null && warehouseDocument.supplierCompanyId != "null")
                addRow("$lblOib ${warehouseDocument.supplierCompanyId}", align = EscPrintBuilderRow.Align.START)

            if (warehouseDocument.supplierVatId != null && warehouseDocument.supplierVatId != "null")
                addRow("$lblOib ${warehouseDocument.supplierVatId}", align = EscPrintBuilderRow.Align.START)
        }
    }

    private fun prepareNote(context: Context, warehouseDocument: WarehouseDocumentEntity) = printBuilder.apply {
        if (warehouseDocument.note?.isNotEmpty() == true) {
            val lbl = context.getString(R.string.print_lbl_note_hr)

            addTwoColumnRow(lbl, warehouseDocument.note.toString(), rightColAlign = EscPrintBuilderRow.Align.START)
            // The extra blank line is added only when a note was printed.
            newline()
        }
    }

    private fun prepareProducts(context: Context,
                                warehouseDocumentItems: List<WarehouseDocumentItemEntity>,
                                warehouseDocument: WarehouseDocumentEntity
    ) = printBuilder.apply {
        newline()
        val products = context.getString(R.string.print_lbl_products_hr)

        addRow(products, align = EscPrintBuilderRow.Align.START)
        addBlockSeparator()

        // Labels
        val lblQty = context.getString(R.string.print_lbl_quantity_hr)
        val lblPriceNetto = context.getString(R.string.print_lbl_purchase_price_hr)
        val lblTotal = context.getString(R.string.print_lbl_total_hr)
        // The cast requires the localized context's applicationContext to be the app's
        // Application; otherwise it throws ClassCastException.
        val app = context.applicationContext as Application
        val ecr = app.ecrModel

        // List of Products
        warehouseDocumentItems.forEach { item ->
            val product = item.productId?.let { productId -> ecr.productProvider.getProductById(productId) }
            val unit = product
                ?.measuringUnitId
                ?.let {
                    ecr.configService.config.measuringUnit.getMeasuringUnit(it)
                }

            val name = item.productName
            val unitName = unit?.name

            // Only the displayed quantity is made positive, so a quantity of -3 prints as 3. A
            // null quantity passes null to formatQuantity.
            val qty = formatQuantity(item.quantity?.abs())
            val netPrice = item.grossCostPrice

            // The total is formatted from the cost price and the original, signed quantity, not
            // from the absolute value shown above.
            val total = formatGrossCostPrice(item.grossCostPrice, item.quantity)

            addTwoColumnRow(name.toString(), unitName.toString(), rightColAlign = EscPrintBuilderRow.Align.END)
            addTwoColumnRow(lblQty, qty, rightColAlign = EscPrintBuilderRow.Align.END)
            // The price is rounded to two decimals with HALF_UP, so 12.345 prints as 12.35,
            // followed by the document's currency symbol.
            addTwoColumnRow(lblPriceNetto, "${netPrice?.setScale(2, RoundingMode.HALF_UP)} ${getCurrencySymbolForWarehouseDocs(warehouseDocument)}", rightColAlign = EscPrintBuilderRow.Align.END)
            addTwoColumnRow(lblTotal, "$total ${getCurrencySymbolForWarehouseDocs(warehouseDocument)}", rightColAlign = EscPrintBuilderRow.Align.END)

            // A blank line separates each item's four-row block from the next.
            newline()
        }
    }

    private fun prepareFooter(context: Context, warehouseDocument: WarehouseDocumentEntity) = printBuilder.apply {
        val footerMessage = context.getString(R.string.print_footer_message)
        val footerUrl = context.getString(R.string.print_footer_url_hr)

        // The footer message and URL are centred after a blank line.
        newline()
            .addRow(footerMessage, align = EscPrintBuilderRow.Align.CENTER)
            .addRow(footerUrl, align = EscPrintBuilderRow.Align.CENTER)
    }
}
