/*
 * Builds the printable text of a goods write-off warehouse document. The init block runs the
 * header, product and footer sections in that order. Each section appends rows to the inherited
 * printBuilder, and at the end the result is stored in text. Every label comes from a context
 * localized to the print data's default locale. The product section looks up each item's measuring
 * unit through the application's ecrModel and adds up quantity times gross cost price to get the
 * document total.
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
import com.torratix.ecrmodel.print.jobs.EscPrintBuilderRow.Align.CENTER
import com.torratix.ecrmodel.print.jobs.EscPrintBuilderRow.Align.END
import com.torratix.ecrmodel.print.jobs.EscPrintBuilderRow.Align.START
import com.torratix.ecrmodel.print.jobs.WarehouseDocumentPrintData

import java.math.BigDecimal
import java.math.RoundingMode.HALF_UP

class WriteOffGoodsPrintJob(
    context: Context,
    printData: WarehouseDocumentPrintData,
    printerEntity: PrinterEntity,
    formatters: FormatterRegistry
) : PosJobCommon(printerEntity, formatters, context) {

    init {
        // Shadows the constructor context so that every section reads its strings in
        // printData.defaultLocale instead of the device locale.
        val context = LocalizedContext(context, printData.defaultLocale)
        prepareHeader(
            context,
            printData.warehouseDocument,
            printData.company,
            printData.establishment
        )
        prepareProducts(
            context,
            printData.warehouseDocumentItems,
            printData.warehouseDocument
        )
        prepareFooter(context, printData.warehouseDocument)
        printBuilder.newline(3)
        // Text is taken from the builder only after every section has been appended, so rows added
        // later would not be part of it.
        text = printBuilder.getText()
    }

    private fun prepareHeader(
        context: Context,
        warehouseDocument: WarehouseDocumentEntity,
        company: CompanyConfigSection,
        establishment: EstablishmentConfigSection
    ) {
        val lblDateTime = context.getString(R.string.print_lbl_datetime)
        val lblEstablishment = context.getString(R.string.print_lbl_establishment_mark_hr)
        val lblPoS = context.getString(R.string.print_lbl_pos_mark_hr)
        val lblName = context.getString(R.string.print_lbl_name)
        val lblType = context.getString(R.string.print_lbl_type)

        printBuilder.newline()
            .addRow(context.getString(R.string.print_lbl_write_off_hr), align = START)
            .newline()

        printBuilder.addTwoColumnRow(
            lblName,
            "${warehouseDocument.warehouseDocumentNumber}",
            lblName.length.toLong(),
            rightColAlign = START
        )
        printBuilder.addTwoColumnRow(
            lblType,
            "${warehouseDocument.writeOffGoodsType?.getLocalisedString(context.resources)}",
            lblType.length.toLong(),
            rightColAlign = START
        )
        // Company details are printed between the type row and the establishment and POS mark
        // rows.
        prepareCompanyInfo(null, company, establishment, false, true)

        val esMark = establishment.establishmentMark
        val posMark = establishment.posMark
        // The establishment and POS rows are printed only when their marks are non-null, so either
        // one can be left out.
        esMark?.let {
            printBuilder.addTwoColumnRow(lblEstablishment, esMark, lblEstablishment.length.toLong(), rightColAlign = START)
        }
        posMark?.let {
            printBuilder.addTwoColumnRow(lblPoS, posMark, rightColAlign = START)
        }
        val receiptDateTime =
            getFormattedDate(warehouseDocument.warehouseDocumentDate, DateFormats.DATETIME)
        printBuilder.addTwoColumnRow(lblDateTime, receiptDateTime, rightColAlign = START)
    }

    private fun prepareProducts(
        context: Context,
        warehouseDocumentItems: List<WarehouseDocumentItemEntity>,
        warehouseDocument: WarehouseDocumentEntity
    ) {
        printBuilder.newline()
            .addRow(context.getString(R.string.print_lbl_products_hr), align = START)
        addBlockSeparator()

        val labelQuantity = context.getString(R.string.print_lbl_quantity_hr)
        val labelGrossPrice = context.getString(R.string.print_lbl_purchase_price_hr)
        val labelTotal = context.getString(R.string.print_lbl_total_hr)
        val model = (context.applicationContext as Application).ecrModel
        // The total is built from unrounded products and rounded only once at the end. For
        // example, items of 3 × 2.50 and 1 × 0.333 give 7.833, which prints as 7.83.
        var documentTotal = BigDecimal.ZERO
        warehouseDocumentItems.forEach { product ->
            val quantity = product.quantity ?: BigDecimal.ZERO
            val costPrice = product.grossCostPrice ?: BigDecimal.ZERO
            documentTotal += quantity.times(costPrice)
            val title = product.productName

            val prodId = product.productId
            // A unit is found only when the item has a productId and the catalogue returns a
            // product. Otherwise the unit column in the row below prints "null".
            val catItemProduct = if (prodId != null) {
                model.productProvider.getProductById(prodId)
            } else null
            val measuringUnitId = catItemProduct?.measuringUnitId
            val measuringUnit =
                if (measuringUnitId != null)
                    model.configService.config.measuringUnit.getMeasuringUnit(measuringUnitId)
                else null
            val quantityAsText = formatQuantity(product.quantity)
            val grossPriceAsText =
                formatGrossCostPrice(product.grossCostPrice, product.quantity)
            printBuilder.addTwoColumnRow("$title", "${measuringUnit?.name}", rightColAlign = END)
            printBuilder.addTwoColumnRow(labelQuantity, quantityAsText, rightColAlign = END)
            printBuilder.addTwoColumnRow(
                labelGrossPrice,
                product.grossCostPrice?.setScale(2, HALF_UP).toString(),
                rightColAlign = END
            )
            printBuilder.addTwoColumnRow(labelTotal, grossPriceAsText, rightColAlign = END)
            // Puts a blank line between items, with none after the last item before the separator.
            if (warehouseDocumentItems.indexOf(product) != warehouseDocumentItems.size - 1) {
                printBuilder.newline()
            }
        }
        addBlockSeparator()
        printBuilder.addTwoColumnRow(
            labelTotal,
            "${documentTotal.setScale(2, HALF_UP)} ${
                getCurrencySymbolForWarehouseDocs(warehouseDocument)
            }", rightColAlign = END
        )
        printBuilder.newline()
    }

    private fun prepareFooter(context: Context, warehouseDocument: WarehouseDocumentEntity) {
        printBuilder.newline()
        // The footer message and URL lines are centered, unlike the start-aligned header rows.
        printBuilder.addRow(context.getString(R.string.print_footer_message), align = CENTER)
            .addRow(context.getString(R.string.print_footer_url_hr), align = CENTER)
    }
}
