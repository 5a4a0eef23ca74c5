/*
 * Turns a print intent into a warehouse stock print job. It reads the serialized product list and
 * the low flag from the intent extras and builds LowStockPrintData through the application's
 * model. It then creates a LowStockPrintJob and passes it to the print service. No email version
 * exists: getEmailPrint always returns null.
 */
package com.torratix.ecr.cro.printing.warehouse

import android.content.Context
import android.content.Intent
import android.util.Log

import com.torratix.ecr.cro.CroApplication
import com.torratix.ecr.print.EmailReceiptPrintout
import com.torratix.ecr.print.PrintTemplate
import com.torratix.ecrmodel.entity.printer.PrinterEntity
import com.torratix.ecrmodel.print.jobs.LowStockPrintData

class LowStockPrintTemplate : PrintTemplate {

    override fun print(printer: PrinterEntity, context: Context, intent: Intent) {
        // If createPrintData returns null, nothing is printed.
        val printData = createPrintData(context, intent) ?: return
        val job = LowStockPrintJob(context, printData, printer, (context.applicationContext as CroApplication).formatterRegistry)
        // The next call reaches the print service through safe calls, so if any link is null the
        // job is dropped without an error.
        Log.v(TAG, "Trying to print")
        (context.applicationContext as? CroApplication)?.ecrModel?.printServiceConnection?.service?.print(job)
    }

    private fun createPrintData(context: Context, intent: Intent): LowStockPrintData? {
        val products = intent.getSerializableExtra("com.torratix.ecr.LowStockProducts")
        // If the flag is absent it defaults to false, which selects the general warehouse status
        // title in LowStockPrintJob.
        val low = intent.getBooleanExtra("com.torratix.ecr.LowStockPrint", false)
        @Suppress("UNCHECKED_CAST")
        return LowStockPrintData.create((context.applicationContext as CroApplication).ecrModel, products as MutableList<Any>, low)
    }

    override fun getEmailPrint(printer: PrinterEntity, context: Context, intent: Intent): EmailReceiptPrintout? {
        return null
    }

    companion object {
        const val TAG = "LowStockPrintTemplate"
    }

}
