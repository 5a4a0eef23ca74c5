/*
 * Turns a book-of-goods print Intent into a printed job. It reads the report items, the period and
 * the service flag from extras and builds print data through the application's model. It then
 * creates a BookOfGoodsPrintJob with the app's formatter registry and hands the job to the print
 * service. If an extra is missing or of the wrong type, or the application, model, formatters or
 * service is unavailable, nothing prints and no error is raised.
 */
package com.torratix.ecr.cro.printing.bookOfGoods

import android.content.Context
import android.content.Intent
import android.util.Log

import com.torratix.ecr.cro.CroApplication
import com.torratix.ecr.print.EmailReceiptPrintout
import com.torratix.ecr.print.PrintTemplate
import com.torratix.ecrmodel.bookOfGoods.BookOfGoodsProvider
import com.torratix.ecrmodel.entity.printer.PrinterEntity
import com.torratix.ecrmodel.print.jobs.BookOfGoodsPrintData

import java.util.ArrayList
import java.util.Date

class BookOfGoodsPrintTemplate : PrintTemplate {
    companion object {
        const val TAG = "BookOfGoodsPrintTmpl"
    }

    override fun print(printer: PrinterEntity, context: Context, intent: Intent) {
        val printData = createPrintData(context, intent) ?: return
        val application = context.applicationContext as? com.torratix.ecr.cro.CroApplication
        val formatters = application?.formatterRegistry
        // The job is built only when both the application and its formatter registry are present.
        val printJob = if (application != null && formatters != null) BookOfGoodsPrintJob(context, printData, printer, formatters) else null
        Log.v(TAG, "Trying to print")
        // Every link in this chain may be null. When one is, the job is dropped without notice.
        printJob?.let { (context.applicationContext as? CroApplication)?.ecrModel?.printServiceConnection?.service?.print(it) }
    }

    /**
     * This template offers no email version of the book, so it always returns null.
     */
    override fun getEmailPrint(printer: PrinterEntity, context: Context, intent: Intent): EmailReceiptPrintout? {
        return null
    }

    private fun createPrintData(context: Context, intent: Intent): BookOfGoodsPrintData? {
        // The as? cast checks only that the extra is an ArrayList, not the type of its elements.
        val bookItems: List<BookOfGoodsProvider.BookOfGoodsReport>? = intent.getSerializableExtra("com.torratix.ecr.ExtraBookOfGoods") as? ArrayList<BookOfGoodsProvider.BookOfGoodsReport>
        val startDate: Date? = intent.getSerializableExtra("com.torratix.ecr.ExtraBookOfGoodsStartDate") as? Date
        val endDate: Date? = intent.getSerializableExtra("com.torratix.ecr.ExtraBookOfGoodsEndDate") as? Date
        val isService: Boolean? = intent.getSerializableExtra("com.torratix.ecr.ExtraBookIService") as? Boolean

        // All four extras are required, so even a missing service flag cancels the print.
        if (bookItems != null && startDate != null && endDate != null && isService != null) {
            val model = (context.applicationContext as? CroApplication)?.ecrModel
            return model?.let { BookOfGoodsPrintData.create(it, bookItems, startDate, endDate, isService) }
        }
        return null
    }
}
