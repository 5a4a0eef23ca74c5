/*
 * Turns a print intent into a pre-receipt printout. It reads the receipt id from the intent and
 * loads the receipt and its print data. It then builds a PreReceiptPrintJob with the app's
 * formatters and passes the job to the print service. Any missing piece ends the call quietly,
 * logging at most one line, and no email printout is offered.
 */
package com.torratix.ecr.cro.printing.prereceipt

import android.content.Context
import android.content.Intent
import android.util.Log
import com.torratix.ecr.Application
import com.torratix.ecr.print.EmailReceiptPrintout
import com.torratix.ecr.print.PrintTemplate
import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.entity.printer.PrinterEntity
import com.torratix.ecrmodel.print.jobs.PreReceiptPrintData

class PreReceiptPrintTemplate : PrintTemplate {

    companion object {
        const val TAG = "OrderPrintTemplate"
    }

    override fun print(printer: PrinterEntity, context: Context, intent: Intent) {
        val printData = createPrintData(context, intent) ?: return
        val formatters = (context.applicationContext as? Application)?.formatterRegistry ?: return
        // The job lays itself out in its constructor, so it can go straight to the service.
        val job = PreReceiptPrintJob(context, printData, printer, formatters)
        Log.v(TAG, "Trying to print")
        (context.applicationContext as? Application)?.ecrModel?.printServiceConnection?.service?.print(job)
    }

    private fun createPrintData(context: Context, intent: Intent): PreReceiptPrintData? {
        val receiptId = intent.getSerializableExtra("com.torratix.ecr.ExtraOrderId")
        // The extra is read as Serializable, so null or any other type is treated as a missing id.
        if (receiptId !is EntityId) {
            Log.i(TAG, "Intent is missing order id")
            return null
        }

        val receipt = (context.applicationContext as? Application)?.ecrModel?.receiptProvider?.get(receiptId)
        if (receipt == null) {
            Log.d(TAG, "Missing receipt")
            return null
        }

        return (context.applicationContext as? Application)?.ecrModel?.let { PreReceiptPrintData.create(it, receipt, receiptId) }
    }

    override fun getEmailPrint(printer: PrinterEntity, context: Context, intent: Intent): EmailReceiptPrintout? = null
}
