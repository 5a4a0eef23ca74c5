/*
 * Builds a VAT report for a date range and sends it to the print service. print reads the dates
 * and paging values from the intent. Only when both are Date objects does it call createPrintData
 * and wrap the result in a VatReportPrintJob. createPrintData makes a single query and pairs its
 * result with the configured locale, so unlike the shift report it needs no lock.
 */
package com.torratix.ecr.cro.printing.shiftReport

import android.content.Context
import android.content.Intent
import android.util.Log
import com.torratix.ecr.Application
import com.torratix.ecr.print.EmailReceiptPrintout
import com.torratix.ecr.print.PrintTemplate
import com.torratix.ecrmodel.entity.printer.PrinterEntity
import com.torratix.ecrmodel.print.jobs.VatReportPrintData
import com.torratix.ecrmodel.reports.VatShiftReport
import java.util.Date

class VatPrintReportTemplate : PrintTemplate {

    override fun print(printer: PrinterEntity, context: Context, intent: Intent) {

        val startDateObject = intent.getSerializableExtra("com.torratix.ecr.ExtraStartDate")
        val endDateObject = intent.getSerializableExtra("com.torratix.ecr.ExtraEndDate")
        // Without paging extras the query starts at row 0 with a limit of ten.
        val dbSkip = intent.getIntExtra("com.torratix.ecr.ExtraDbSkip", 0)
        val dbLimit = intent.getIntExtra("com.torratix.ecr.ExtraDbLimit", 10)


        if (startDateObject is Date && endDateObject is Date) {

            val data = createPrintData(context, startDateObject, endDateObject, dbSkip, dbLimit)
            val job = VatReportPrintJob(context, data, printer, (context.applicationContext as Application).formatterRegistry, (context.applicationContext as Application).ecrModel)

            // If the connection has no service, the ?. call skips printing and no error is raised.
            Log.v(TAG, "Trying to print vat report")
            (context.applicationContext as Application).ecrModel.printServiceConnection.service?.print(job)

        } else {
            Log.i(TAG, "Intent is start and/or end dates")
        }

    }

    private fun createPrintData(
            context: Context,
            startDate: Date,
            endDate: Date,
            dbSkip: Int,
            dbLimit: Int): VatReportPrintData {

        val model = (context.applicationContext as Application).ecrModel
        val config = model.configService.config

        // The same query and paging as the VAT section of the shift report.
        var vatShiftReports: List<VatShiftReport> = model.reportProvider.getVatShiftReportsWithConsumptionTax(startDate, endDate, dbSkip, dbLimit)

        val template = VatReportPrintData(
                config.general.getLocale(),
                startDate, endDate,
                vatShiftReports.toMutableList())

        return template
    }

    /**
     * VAT reports have no email form here, so this always returns null.
     */
    override fun getEmailPrint(printer: PrinterEntity, context: Context, intent: Intent): EmailReceiptPrintout? {
        return null
    }

    companion object {
        const val TAG = "VatPrintTemplate"
    }
}
