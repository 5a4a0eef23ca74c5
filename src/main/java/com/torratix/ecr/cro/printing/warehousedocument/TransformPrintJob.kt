/*
 * Turns a transformation warehouse document into printable text. The init block calls the header,
 * product and footer builders in that order. Each one appends rows to the printBuilder inherited
 * from PosJobCommon, so the call order is the order on paper. All labels come from a
 * LocalizedContext built with the print data's default locale, so the slip follows that locale and
 * not the device's. After the footer, three blank lines are added and the builder's output is
 * stored in text, which is what the job later prints.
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

class TransformPrintJob(
    context: Context,
    printData: WarehouseDocumentPrintData,
    printerEntity: PrinterEntity,
    formatters: FormatterRegistry
) :
    PosJobCommon(printerEntity, formatters, context) {

    /**
     * The builder is read into text only after the footer, so every row must be appended before
     * that assignment or it will not appear in the printout.
     */
    init {
        val localizedContext = LocalizedContext(context, printData.defaultLocale)
        prepareHeader(localizedContext, printData.warehouseDocument, printData.company, printData.establishment)
        prepareProducts(localizedContext, printData.warehouseDocumentItems)
        prepareFooter(localizedContext, printData.warehouseDocument)

        printBuilder.newline(n = 3)
        text = printBuilder.getText()
    }

    private fun prepareHeader(
        context: Context,
        doc: WarehouseDocumentEntity,
        company: CompanyConfigSection,
        establishment: EstablishmentConfigSection
    ) {
        val datetimeLabel = context.getString(R.string.print_lbl_datetime)
        val establishmentMarkLabel = context.getString(R.string.print_lbl_establishment_mark_hr)
        val posMarkLabel = context.getString(R.string.print_lbl_pos_mark_hr)
        val nameLabel = context.getString(R.string.print_lbl_name)
        val transformationMarkLabel = context.getString(R.string.print_lbl_transformation_hr)
        val ordinalNumberLabel = context.getString(R.string.print_lbl_receipt_number_hr)

        // A title block for the transformation, with a blank line above and below, opens the
        // header before any numbered fields.
        printBuilder
            .newline()
            .addRow(transformationMarkLabel, align = EscPrintBuilderRow.Align.START)
            .newline()

        // The document number and ordinal number are printed before the company block, so they
        // head the slip.
        printBuilder.addTwoColumnRow(nameLabel, doc.warehouseDocumentNumber.toString(), nameLabel.length.toLong(), rightColAlign = EscPrintBuilderRow.Align.START)
        printBuilder.addTwoColumnRow(ordinalNumberLabel, doc.warehouseDocumentOrdinalNumber.toString(), ordinalNumberLabel.length.toLong(), rightColAlign = EscPrintBuilderRow.Align.START)

        // Company and establishment details go between the document numbers and the optional
        // establishment and POS marks.
        prepareCompanyInfo(null, company, establishment, false, true)

        val establishmentMark = establishment.establishmentMark
        val posMark = establishment.posMark

        // Both marks are optional, and a row is added only when the value is non-null.
        if (establishmentMark != null) {
            printBuilder.addTwoColumnRow(establishmentMarkLabel, establishmentMark, establishmentMarkLabel.length.toLong(), rightColAlign = EscPrintBuilderRow.Align.START)
        }
        if (posMark != null) {
            printBuilder.addTwoColumnRow(posMarkLabel, posMark, rightColAlign = EscPrintBuilderRow.Align.START)
        }

        // The document date is rendered with the shared DATETIME format, so it matches other
        // printouts.
        val datetime = getFormattedDate(doc.warehouseDocumentDate, DateFormats.DATETIME)
        printBuilder.addTwoColumnRow(datetimeLabel, datetime, rightColAlign = EscPrintBuilderRow.Align.START)
    }

    private fun prepareProducts(context: Context, products: List<WarehouseDocumentItemEntity>) {
        // This local copy refers to the same inherited builder, so rows added here still end up in
        // text.
        val printBuilder = printBuilder

        printBuilder.newline()

        val productsLabel = context.getString(R.string.print_lbl_products_hr)
        val amountLabel = context.getString(R.string.print_lbl_transformation_amount_hr)
        val fromLabel = context.getString(R.string.print_lbl_transformation_hr_from)
        val toLabel = context.getString(R.string.print_lbl_transformation_hr_to)

        printBuilder.addRow(productsLabel, align = EscPrintBuilderRow.Align.START)

        // Items print in list order, and each one gets a label row. Only items with
        // isTransformationSource exactly true count as sources, so a null flag prints under the
        // "to" label. A source opens a new block with a separator and the "from" label, and ends
        // with a blank line. For example, [source A, target B, target C] prints as: separator,
        // from, A, A amount, blank, to, B, B amount, to, C, C amount, separator.
        products.forEach { item ->
            if (item.isTransformationSource == true) {
                addBlockSeparator()
                printBuilder.addRow(fromLabel, align = EscPrintBuilderRow.Align.START)
            } else {
                printBuilder.addRow(toLabel, align = EscPrintBuilderRow.Align.START)
            }
            val productName = item.productName
            val quantityFormatted = formatQuantity(item.quantity)
            val measuringUnitName = item.measuringUnitName
            // The name and unit share one row, with the unit right-aligned, and the formatted
            // quantity goes on the next row.
            printBuilder.addTwoColumnRow(productName.toString(), measuringUnitName.toString(), rightColAlign = EscPrintBuilderRow.Align.END)
            printBuilder.addTwoColumnRow(amountLabel, quantityFormatted, rightColAlign = EscPrintBuilderRow.Align.END)
            if (item.isTransformationSource == true) {
                printBuilder.newline()
            }
        }
        // A closing separator follows the last item. With an empty list, only the products label
        // and this separator are printed.
        addBlockSeparator()
    }

    /**
     * The footer ignores the document and prints two centred lines, a message and a URL line,
     * after a blank line.
     */
    private fun prepareFooter(context: Context, doc: WarehouseDocumentEntity) {
        val message = context.getString(R.string.print_footer_message)
        val urlMark = context.getString(R.string.print_footer_url_hr)
        printBuilder
            .newline()
            .addRow(message, align = EscPrintBuilderRow.Align.CENTER)
            .addRow(urlMark, align = EscPrintBuilderRow.Align.CENTER)
    }
}
