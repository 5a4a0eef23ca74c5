/*
 * A failed 7Pay payment triggers a print of extra payment information only. print builds
 * ReceiptPrintData from the intent and wraps an Additional7PayInfoPrintJob as the single entry of
 * a TotalReceiptPrintJob. It then sends that combined job to the print service from a coroutine on
 * the main dispatcher. Missing order id or receipt stops the call before anything is queued. A
 * missing currency falls back to "EUR". No e-mail printout is produced.
 */
package com.torratix.ecr.cro.printing.receipt

import android.content.Context
import android.content.Intent
import android.util.Log

import com.torratix.ecr.Application
import com.torratix.ecr.print.EmailReceiptPrintout
import com.torratix.ecr.print.PrintTemplate
import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.entity.printer.PrinterEntity
import com.torratix.ecrmodel.print.jobs.ESCPosPrintJob
import com.torratix.ecrmodel.print.jobs.ReceiptPrintData

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

class Failed7PayPrintTemplate : PrintTemplate {

    override fun print(printer: PrinterEntity, context: Context, intent: Intent) {
        val printData = createPrintData(context, intent) ?: return
        val additional7InfoPrintJob = Additional7PayInfoPrintJob(context, printData, printer, (context.applicationContext as Application).formatterRegistry)
        Log.v(TAG, "Trying to print")

        // The service is captured before launching. If it is null, the print call inside the
        // coroutine is skipped through the safe call.
        val printService = (context.applicationContext as Application).ecrModel.printServiceConnection.service

        // Each call makes its own scope with a fresh Job, so nothing else cancels it. print
        // returns before the job reaches the service.
        CoroutineScope(Job() + Dispatchers.Main).launch {
            val jobs: MutableList<ESCPosPrintJob> = mutableListOf()
            jobs.add(additional7InfoPrintJob)
            val totalReceiptPrintJob = TotalReceiptPrintJob(
                printerEntity = printer,
                context = context,
                printJobs = jobs
            )
            // Awaiting right after async runs the print call in sequence on the main dispatcher.
            async { printService?.print(totalReceiptPrintJob) }.await()
        }
    }

    override fun getEmailPrint(printer: PrinterEntity, context: Context, intent: Intent): EmailReceiptPrintout? = null

    private fun createPrintData(context: Context, intent: Intent): ReceiptPrintData? {
        val orderIdExtra = intent.getSerializableExtra("com.torratix.ecr.ExtraOrderId")
        // Both flags default to false when the extras are absent.
        val isCopy = intent.getBooleanExtra("com.torratix.ecr.ExtraIsCopy", DEFAULT_IS_COPY)
        val printSignature = intent.getBooleanExtra("com.torratix.ecr.ExtraPrintSignature", DEFAULT_PRINT_SIGNATURE)
        val currency = intent.getStringExtra("com.torratix.ecr.PaidWithCurrency")

        if (orderIdExtra !is EntityId) {
            Log.i(TAG, "Intent is missing order id")
            return null
        }

        val receipt = (context.applicationContext as Application).ecrModel.receiptProvider.get(orderIdExtra)
        if (receipt == null) {
            Log.d(TAG, "Missing receipt")
            return null
        }

        val model = (context.applicationContext as Application).ecrModel
        // Only a null currency becomes "EUR". A blank string is passed through unchanged.
        return ReceiptPrintData.create(model, receipt, orderIdExtra, isCopy, printSignature, currency ?: "EUR")
    }

    companion object {
        const val TAG = "ReceiptFailedPrintTemplate"

        const val DEFAULT_IS_COPY = false
        const val DEFAULT_PRINT_SIGNATURE = false

        const val DEFAULT_PADDING_NARROW_PRINTER = 72
        const val DEFAULT_PADDING_WIDE_PRINTER = 80
        const val BLUETOOTH_PADDING_NARROW_PRINTER = 80

        private const val WIDE_PRINTER_LOGO_SIZE = 400
        const val WIDE_PRINTER_QR_CODE_WIDTH = 400
        const val NARROW_PRINTER_QR_CODE_WIDTH = 256
        const val DEFAULT_SLIP_DELAY = 1000L
    }
}
