/*
 * Prints an order from an Intent by reading the order id and its line list, loading the order's
 * receipt, and keeping only the lines with quantity left to print. It wraps them in
 * OrderPrintData, builds an OrderPrintJob and hands the job to the print service. Any missing or
 * malformed piece stops the print with no output. No email version is provided.
 */
package com.torratix.ecr.cro.printing.order

import android.content.Context
import android.content.Intent
import android.util.Log
import com.torratix.ecr.Application
import com.torratix.ecr.print.EmailReceiptPrintout
import com.torratix.ecr.print.PrintTemplate
import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.entity.printer.PrinterEntity
import com.torratix.ecrmodel.entity.receiptline.ReceiptLineEntity
import com.torratix.ecrmodel.print.jobs.OrderPrintData

class OrderPrintTemplate : PrintTemplate {

    override fun print(printer: PrinterEntity, context: Context, intent: Intent) {

        // A null here means the intent was unusable or no line remained, and nothing is printed.
        val data = createOrderPrintData(context, intent) ?: return
        val job = data.run {
            val formatters =
                (context.applicationContext as? Application)?.formatterRegistry
            // The job is built only when the application exposes a formatter registry.
            formatters?.let { OrderPrintJob(context, this, printer, formatters) }
        }
        job?.let {
            (context.applicationContext as? Application)?.ecrModel?.printServiceConnection?.service?.print(
                it)
        }
    }

    override fun getEmailPrint(
        printer: PrinterEntity,
        context: Context,
        intent: Intent
    ): EmailReceiptPrintout? {
        return null
    }

    private fun createOrderPrintData(context: Context, intent: Intent): OrderPrintData? {

        val id = intent.getSerializableExtra("com.torratix.ecr.ExtraOrderId")
        val orderItems = mutableListOf<ReceiptLineEntity>()
        // A missing or non-list extra returns null before the id check, with no log entry.
        val printItems = intent.getSerializableExtra("com.torratix.ecr.OrderProducts") as? List<*> ?: return null

        if (id !is EntityId) {
            Log.i(TAG, "Intent is missing order id")
            return null
        }

        val app = context.applicationContext as? Application
        val order = app?.ecrModel?.receiptProvider?.get(id)

        if (order == null) {
            Log.i(TAG, "Order is wrong")
            return null
        }

        for (item in printItems) {

            if (item is ReceiptLineEntity) {

                // Lines whose whole quantity was already printed are skipped
                if (item.journalEntryItem?.printedOrderQuantity?.let {
                        // Lines without printedOrderQuantity are kept. Because BigDecimal equality
                        // includes scale, 2 and 2.00 count as different here.
                        item.quantity == it
                    } != true) {
                    orderItems.add(item)
                }
            } else {

                Log.i(TAG, "Intent has wrong product")
                // A single element that is not a ReceiptLineEntity cancels the whole print.
                return null
            }
        }

        // Null when every line was already fully printed, so print() sends nothing.
        return if (orderItems.isNotEmpty()) OrderPrintData.create((context.applicationContext as Application).ecrModel, order, orderItems) else null
    }

    companion object {
        const val TAG = "OrderPrintTemplate"
    }
}
