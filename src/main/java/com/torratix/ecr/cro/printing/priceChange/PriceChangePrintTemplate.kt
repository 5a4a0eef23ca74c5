/*
 * Prints a price-change overview from an Intent carrying a serialized list of changes. The print
 * method builds the data, creates a PriceChangePrintJob from it, and passes that job to the
 * application's print service. Email output is not offered.
 */
package com.torratix.ecr.cro.printing.priceChange

import android.content.Context
import android.content.Intent
import android.util.Log

import com.torratix.ecr.cro.CroApplication
import com.torratix.ecr.print.EmailReceiptPrintout
import com.torratix.ecr.print.PrintTemplate
import com.torratix.ecrmodel.entity.printer.PrinterEntity
import com.torratix.ecrmodel.print.jobs.ESCPosPrintJob
import com.torratix.ecrmodel.print.jobs.PriceChangePrintData

class PriceChangePrintTemplate : PrintTemplate {

    /**
     * Every step tolerates absence. With no data, application, formatter registry or print
     * service, the method returns without printing and without an error. The log line is written
     * even when no job was created.
     */
    override fun print(printer: PrinterEntity, context: Context, intent: Intent) {
        val printData = createPrintData(context, intent) ?: return
        val app = context.applicationContext as? CroApplication
        val formatters = app?.formatterRegistry
        val printJob = formatters?.let { PriceChangePrintJob(context, printData, printer, it) }
        Log.v(TAG, "Trying to print")
        printJob?.let { app?.ecrModel?.printServiceConnection?.service?.print(it as ESCPosPrintJob) }
    }

    private fun createPrintData(context: Context, intent: Intent): PriceChangePrintData? {
        // The list is read under this extra key and must be a list; createPrintData casts it to
        // MutableList<Any>.
        val priceChange = intent.getSerializableExtra("com.torratix.ecr.PriceChange")
        val app = context.applicationContext as? CroApplication ?: return null
        val model = app.ecrModel ?: return null

        return PriceChangePrintData.create(model, priceChange as MutableList<Any>)
    }

    override fun getEmailPrint(
        printer: PrinterEntity,
        context: Context,
        intent: Intent
    ): EmailReceiptPrintout? = null

    companion object {

        const val TAG = "PriceChangePrintTmpl"
    }
}
