package com.torratix.ecr.cro.printing.order

import android.content.Context
import com.torratix.ecr.Application
import com.torratix.ecr.FormatterRegistry
import com.torratix.ecr.cro.R
import com.torratix.ecr.cro.fiscalization.model.FeeType
import com.torratix.ecr.cro.printing.PosJobCommon
import com.torratix.ecr.formatters.DateFormats
import com.torratix.ecr.utils.LocalizedContext
import com.torratix.ecrmodel.entity.printer.PrinterEntity
import com.torratix.ecrmodel.entity.receipt.ReceiptEntity
import com.torratix.ecrmodel.entity.receiptline.ReceiptLineEntity
import com.torratix.ecrmodel.print.jobs.EscPrintBuilder
import com.torratix.ecrmodel.print.jobs.EscPrintBuilderRow
import com.torratix.ecrmodel.print.jobs.EscPrintBuilderRow.Align.CENTER
import com.torratix.ecrmodel.print.jobs.EscPrintBuilderRow.Align.END
import com.torratix.ecrmodel.print.jobs.EscPrintBuilderRow.Align.START
import com.torratix.ecrmodel.print.jobs.OrderPrintData
import java.math.BigDecimal

class OrderPrintJob(
    context: Context, printData: OrderPrintData,
    printerEntity: PrinterEntity,
    formatters: FormatterRegistry
) :
    PosJobCommon(
        printerEntity,
        formatters,
        context
    ) {

    /**
     * Sections are built in print order, and the text is set only once every row has been added.
     */
    init {

        // Labels come from the data's default locale, not the device locale.
        val c = LocalizedContext(context, printData.defaultLocale)
        prepareHeader(c, printData.order)
        prepareProducts(c, printData.receiptLines)
        prepareFooter(c)

        text = finalizeText()
    }

    private fun prepareHeader(c: Context, order: ReceiptEntity) {

        val strDateTime = c.getString(R.string.print_lbl_datetime)
        val strOrderTableHr = c.getString(R.string.print_order_table_label_hr)

        val dateTime = getFormattedDate(order.createdAt, DateFormats.DATETIME)

        printBuilder.addTwoColumnRow(
            strDateTime,
            dateTime,
            rightColAlign = EscPrintBuilderRow.Align.START
        )

        // A missing table id, or an id with no configured table, leaves the table row out. A table
        // without a name prints an empty value.
        order.receiptTableId?.let {

            val ecrModel = (c.applicationContext as? Application)?.ecrModel
            val table = ecrModel?.configService?.config?.table?.getTable(it)

            if (table != null)
                printBuilder.addTwoColumnRow(strOrderTableHr, table.name ?: "", rightColAlign = START)
        }
    }

    /**
     * Lines without a product, and lines whose product is returnable, are gathered as fees. They
     * print after all products, not in their original place.
     */
    private fun prepareProducts(c: Context, items: List<ReceiptLineEntity>) {

        printBuilder.newline()

        val strProductsHr = c.getString(R.string.print_lbl_products_hr)
        printBuilder.addRow(strProductsHr, align = START)
        addBlockSeparator()

        val strQuantity = c.getString(R.string.print_lbl_quantity)
        val fees: HashMap<String, FeeType> = HashMap()
        val ecrModel = (c.applicationContext as Application).ecrModel
        for (item in items) {

            val product = item.journalEntryItem?.productId?.let{ ecrModel.productProvider.getProductById(it) }
            // A line with no journal entry item or product id lands here as well, because product
            // is then null.
            if (product == null || product.isReturnable == true) {
                addToFees(c, item, fees)
                continue
            }

            val measuringUnit =
                product.measuringUnitId?.let { ecrModel.configService.config.measuringUnit.getMeasuringUnit(it) }

            val productName = product.name
            val measuringUnitName = measuringUnit?.name
            // Only the quantity not yet sent with an earlier order is printed
            val qty = item.quantity?.subtract(item.journalEntryItem?.printedOrderQuantity ?: BigDecimal.ZERO)
                ?: (item.quantity ?: BigDecimal.ZERO)
            val qtyText = formatQuantity(qty)

            printBuilder.addTwoColumnRow("$productName", "$measuringUnitName", rightColAlign = END)
            printBuilder.addTwoColumnRow(strQuantity, qtyText, rightColAlign = END)
            printBuilder.newline()
        }

        // Runs once after the loop, so fee rows always follow the product list.
        prepareFees(fees)
    }

    private fun prepareFooter(c: Context) {

        val strFooter = c.getString(R.string.print_footer_message)
        val strUrl = c.getString(R.string.print_footer_url_hr)

        printBuilder.newline().addRow(strFooter, align = CENTER).addRow(strUrl, align = CENTER)
    }
}
