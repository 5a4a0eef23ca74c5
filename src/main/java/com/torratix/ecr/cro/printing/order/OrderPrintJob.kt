/*
 * Builds the printable text of an order ticket: a header with the order's creation time and, when
 * known, its table; then each product line with its unit and the quantity not yet printed; then
 * fees and a footer. The init block calls the prepare steps in order, and each step appends rows
 * to the inherited printBuilder. Lines with no matching product, or with a returnable product, are
 * collected into a fee map while products are printed, and that map is printed after the last
 * product.
 */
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

    init {

        // All labels are read through a context set to the order's default locale, so the ticket
        // language follows the order rather than the device.
        val localizedContext = LocalizedContext(context, printData.defaultLocale)
        prepareHeader(localizedContext, printData.order)
        prepareProducts(localizedContext, printData.receiptLines)
        prepareFooter(localizedContext)

        // This runs last so that finalizeText sees every row the three steps appended.
        text = finalizeText()
    }

    private fun prepareHeader(context: Context, order: ReceiptEntity) {

        val strDateTime = context.getString(R.string.print_lbl_datetime)
        val strOrderTableHr = context.getString(R.string.print_order_table_label_hr)

        val dateTime = getFormattedDate(order.createdAt, DateFormats.DATETIME)

        printBuilder.addTwoColumnRow(
            strDateTime,
            dateTime,
            rightColAlign = EscPrintBuilderRow.Align.START
        )

        // The table row appears only when the order has a table id and the configured table list
        // holds that table; a table with a null name prints an empty value.
        order.receiptTableId?.let {

            val ecrModel = (context.applicationContext as? Application)?.ecrModel
            val table = ecrModel?.configService?.config?.table?.getTable(it)

            if (table != null)
                printBuilder.addTwoColumnRow(strOrderTableHr, table.name ?: "", rightColAlign = START)
        }
    }

    private fun prepareProducts(context: Context, items: List<ReceiptLineEntity>) {

        printBuilder.newline()

        val strProductsHr = context.getString(R.string.print_lbl_products_hr)
        printBuilder.addRow(strProductsHr, align = START)
        addBlockSeparator()

        val strQuantity = context.getString(R.string.print_lbl_quantity)
        val fees: HashMap<String, FeeType> = HashMap()
        val ecrModel = (context.applicationContext as Application).ecrModel
        for (item in items) {

            val product = item.journalEntryItem?.productId?.let{ ecrModel.productProvider.getProductById(it) }
            // Such lines are not printed as products: addToFees records them, and prepareFees
            // prints them after the loop.
            if (product == null || product.isReturnable == true) {
                addToFees(context, item, fees)
                continue
            }

            val measuringUnit =
                product.measuringUnitId?.let { ecrModel.configService.config.measuringUnit.getMeasuringUnit(it) }

            val productName = product.name
            val measuringUnitName = measuringUnit?.name
            // Only the quantity not yet sent with an earlier order is printed
            val qty = item.quantity?.subtract(item.journalEntryItem?.printedOrderQuantity ?: BigDecimal.ZERO)
                ?: (item.quantity ?: BigDecimal.ZERO)
            // For example, quantity 5 with printedOrderQuantity 2 gives 3. A missing
            // printedOrderQuantity subtracts zero, so 5 stays 5, and a missing quantity gives 0.
            val qtyText = formatQuantity(qty)

            // Each product takes two right-aligned rows (name with unit, then the quantity label
            // with its value) followed by a blank line.
            printBuilder.addTwoColumnRow("$productName", "$measuringUnitName", rightColAlign = END)
            printBuilder.addTwoColumnRow(strQuantity, qtyText, rightColAlign = END)
            printBuilder.newline()
        }

        prepareFees(fees)
    }

    private fun prepareFooter(context: Context) {

        val strFooter = context.getString(R.string.print_footer_message)
        val strUrl = context.getString(R.string.print_footer_url_hr)

        // The blank line separates the footer from the fees; the message and the URL string are
        // centred.
        printBuilder.newline().addRow(strFooter, align = CENTER).addRow(strUrl, align = CENTER)
    }
}
