/*
 * Builds the printable text of an inventory count slip. The constructor fills the inherited
 * printBuilder in a fixed order: header, then product rows, then footer. It stores the result in
 * text only after every section has been added. Each section method runs inside
 * printBuilder.apply, reads its labels through the localized context it is given and appends rows
 * to the shared builder. Calling the methods in another order would therefore reorder the printed
 * slip.
 */
package com.torratix.ecr.cro.printing.warehousedocument

import android.content.Context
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

/**
 * ESC/POS print job for an inventory warehouse document receipt.
 */
class InventoryPrintJob(
    context: Context,
    printData: WarehouseDocumentPrintData,
    printerEntity: PrinterEntity,
    formatters: FormatterRegistry
) : PosJobCommon(printerEntity, formatters, context = context) {

    init {
        // Every label below is looked up through this wrapper, which is built with the print
        // data's default locale rather than the raw context.
        val ctx = LocalizedContext(context, printData.defaultLocale)

        prepareHeader(ctx, printData.warehouseDocument, printData.company, printData.establishment)
        prepareProducts(ctx, printData.warehouseDocumentItems)
        prepareFooter(ctx, printData.warehouseDocument)

        // This is read only after all three sections have been appended; reading it earlier would
        // leave the later rows out of text.
        text = printBuilder.getText()
    }

    private fun prepareHeader(
        ctx: Context,
        warehouseDocument: WarehouseDocumentEntity,
        company: CompanyConfigSection,
        establishment: EstablishmentConfigSection
    ) = printBuilder.apply {
        val lblDateTime = ctx.getString(R.string.print_lbl_datetime)
        val lblEstablishmentMark = ctx.getString(R.string.print_lbl_establishment_mark_hr)
        val lblPosMark = ctx.getString(R.string.print_pos_mark_label)
        val lblName = ctx.getString(R.string.print_lbl_name)

        // Header
        val heading = ctx.getString(R.string.print_lbl_inventory_hr)
        // The heading is framed by a blank line above and below.
        newline().addRow(heading, align = EscPrintBuilderRow.Align.START).newline()

        // The document number is printed beside the name label. The label's length is passed as a
        // third argument here and on the establishment-mark row, but not on the other two-column
        // rows.
        addTwoColumnRow(lblName, warehouseDocument.warehouseDocumentNumber.toString(), lblName.length.toLong(), rightColAlign = EscPrintBuilderRow.Align.START)

        // Company and establishment details are inserted between the document number and the
        // optional marks, with null as the first argument and the flags false, true.
        prepareCompanyInfo(null, company, establishment,
            false, true
        )

        // Both marks are optional, and each row is added only when its value is non-null.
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
    }

    private fun prepareNote(context: Context, warehouseDocument: WarehouseDocumentEntity) = printBuilder.apply {
        // The ?. call combined with == true skips the note row both when note is null and when it
        // is empty.
        if (warehouseDocument.note?.isNotEmpty() == true) {
            val lbl = context.getString(R.string.print_lbl_note_hr)

            addTwoColumnRow(lbl, warehouseDocument.note.toString(), rightColAlign = EscPrintBuilderRow.Align.START)
        }
    }

    private fun prepareProducts(context: Context, warehouseDocumentItems: List<WarehouseDocumentItemEntity>) = printBuilder.apply {
        newline()
        val products = context.getString(R.string.print_lbl_products_hr)

        addRow(products, align = EscPrintBuilderRow.Align.START)
        addBlockSeparator()

        // Labels
        val lblName = context.getString(R.string.print_lbl_name)
        val lblQtyInventoryDiff = context.getString(R.string.print_lbl_warehouse_inventory_quantity_difference_hr)

        // This is the column header for the rows below, and its right label is aligned to the end
        // to match the combined quantity/difference values.
        addTwoColumnRow(lblName.toString(), lblQtyInventoryDiff.toString(), rightColAlign = EscPrintBuilderRow.Align.END)
        newline()

        // List of Products
        warehouseDocumentItems.forEach { item ->
            val name = item.productName
            // One row is added per item, in list order. An empty list leaves only the heading, the
            // separator and the column labels.
            val qty = formatQuantity(item.quantity)
            val inventoryDifference = formatQuantity(item.getInventoryDifference())
            // Both values go in one right column. If formatQuantity yields 10 and -2, the cell
            // reads "10 / -2".
            val qtyInventoryDifference = "$qty / $inventoryDifference"

            addTwoColumnRow(name.toString(), qtyInventoryDifference, rightColAlign = EscPrintBuilderRow.Align.END)
        }

        // Two blank lines separate the product list from the footer.
        newline()
        newline()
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
