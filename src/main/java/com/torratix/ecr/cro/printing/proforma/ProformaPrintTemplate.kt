/*
 * Proforma printing takes the order id and copy flag from the intent extras and looks up the
 * receipt through the application's model. It then builds ProformaPrintData, wraps it with the
 * formatter registry in a ProformaPrintJob, and hands that job to the print service. A missing
 * order id, receipt, model or Application context ends the call quietly, with at most a log line.
 * getEmailPrint always returns null.
 */
package com.torratix.ecr.cro.printing.proforma

import android.content.Context
import android.content.Intent
import android.util.Log

import com.torratix.ecr.Application
import com.torratix.ecr.print.EmailReceiptPrintout
import com.torratix.ecr.print.PrintTemplate
import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.entity.printer.PrinterEntity
import com.torratix.ecrmodel.print.jobs.ProformaPrintData

/**
 * Prints a proforma slip for the order referenced by the intent. E-mail printouts are not supported.
 */
class ProformaPrintTemplate : PrintTemplate {

    override fun print(printer: PrinterEntity, context: Context, intent: Intent) {
        val data = createPrintData(context, intent) ?: return
        // If the application context is not an Application, the job is never built. The later send
        // is skipped without error when any link from model to service is null.
        val job = ProformaPrintJob(context, data, printer, (context.applicationContext as? Application)?.formatterRegistry ?: return)
        Log.v(TAG, "Trying to print")
        (context.applicationContext as? Application)?.ecrModel?.printServiceConnection?.service?.print(job)
    }

    private fun createPrintData(context: Context, intent: Intent): ProformaPrintData? {
        val orderIdExtra: EntityId? = intent.getSerializableExtra("com.torratix.ecr.ExtraOrderId") as? EntityId
        // When the extra is absent, the slip is printed as an original.
        val isCopy = intent.getBooleanExtra("com.torratix.ecr.ExtraIsCopy", DEFAULT_IS_COPY)

        if (orderIdExtra == null) {
            Log.i(TAG, "Intent is missing order id")
            return null
        }

        val receipt = (context.applicationContext as? Application)?.ecrModel?.receiptProvider?.get(orderIdExtra)
        if (receipt == null) {
            Log.d(TAG, "Missing receipt")
            return null
        }

        // The model is read again so that create gets a non-null value.
        val ecrModel = (context.applicationContext as? Application)?.ecrModel ?: return null
        return ProformaPrintData.create(ecrModel, receipt, orderIdExtra, isCopy)
    }

    override fun getEmailPrint(printer: PrinterEntity, context: Context, intent: Intent): EmailReceiptPrintout? = null

    companion object {
        const val TAG = "ProformaPrintTemplate"
        const val DEFAULT_IS_COPY = false
    }
}
