/*
 * Print entry point for the receipts summary. It rebuilds the report data from an intent's extras,
 * lays it out with AllReceiptsSummaryPrintJob and hands the job to the app's print service. There
 * is no email version of this report.
 */
package com.torratix.ecr.cro.printing.allReceiptsSummary

import android.content.Context
import android.content.Intent
import android.util.Log
import com.torratix.ecr.cro.CroApplication
import com.torratix.ecr.print.EmailReceiptPrintout
import com.torratix.ecr.print.PrintTemplate
import com.torratix.ecrmodel.config.entities.PaymentMethod
import com.torratix.ecrmodel.entity.printer.PrinterEntity
import com.torratix.ecrmodel.entity.receipt.ReceiptEntity
import com.torratix.ecrmodel.print.jobs.AllReceiptsSummaryPrintData
import com.torratix.ecrmodel.print.jobs.ESCPosPrintJob
import com.torratix.ecrmodel.user.User
import java.util.Date

class AllReceiptsSummaryPrintTemplate : PrintTemplate {

    override fun print(printer: PrinterEntity, context: Context, intent: Intent) {
        // If the report data cannot be built, nothing is printed.
        val printData = createPrintData(context, intent) ?: return
        val formatterRegistry = (context.applicationContext as CroApplication).formatterRegistry

        val printJob = AllReceiptsSummaryPrintJob(context, printData, printer, formatterRegistry)
        // The job is sent only when the print service connection and its service are both
        // available; otherwise the call does nothing.
        Log.v(TAG, "Trying to print receipts summary")

        (context.applicationContext as? CroApplication)?.ecrModel?.printServiceConnection
            ?.let { it.service?.print(printJob as ESCPosPrintJob)}
    }

    override fun getEmailPrint(printer: PrinterEntity, context: Context, intent: Intent): EmailReceiptPrintout? {
        return null
    }

    /**
     * The receipts, start date and end date must be present in the intent, because their casts
     * throw otherwise. Seller and payment method are optional and become null when they are absent
     * or of another type.
     */
    private fun createPrintData(context: Context, intent: Intent): AllReceiptsSummaryPrintData? {
        val receipts = intent.getSerializableExtra("com.torratix.ecr.allReceiptsSummary")
        val startDate = intent.getSerializableExtra("com.torratix.ecr.ExtraStartDate")
        val endDate = intent.getSerializableExtra("com.torratix.ecr.ExtraEndDate")
        val seller = intent.getSerializableExtra("com.torratix.ecr.allReceiptsSummarySeller")
        val paymentMethod = intent.getSerializableExtra("com.torratix.ecr.allReceiptsSummaryPayment")

        return AllReceiptsSummaryPrintData.create((context.applicationContext as CroApplication).ecrModel,
            receipts as MutableList<ReceiptEntity>,
            startDate as Date,
            endDate as Date,
            seller as? User?,
            paymentMethod as? PaymentMethod)
    }

    companion object {
        const val TAG = "AllReceiptsPrint"
    }
}
