/*
 * Turns an intent carrying receipt summaries, receipt line summaries, a date range and optional
 * seller and payment filters into a financial turnover print job, then hands it to the print
 * service. print first calls createPrintData, then builds a FinancialTurnoverSummaryPrintJob with
 * the application's formatter registry and ecr model. No email version is produced.
 */
package com.torratix.ecr.cro.printing.FinancialTurnoverSummary

import android.content.Context
import android.content.Intent
import android.util.Log

import com.torratix.ecr.Application
import com.torratix.ecr.cro.CroApplication
import com.torratix.ecr.cro.printing.dayByDaySummary.FinancialTurnoverSummaryPrintJob
import com.torratix.ecr.print.EmailReceiptPrintout
import com.torratix.ecr.print.PrintTemplate
import com.torratix.ecrmodel.config.entities.PaymentMethod
import com.torratix.ecrmodel.entity.printer.PrinterEntity
import com.torratix.ecrmodel.entity.receipt.ReceiptEntity
import com.torratix.ecrmodel.entity.receiptline.ReceiptLineEntity
import com.torratix.ecrmodel.print.jobs.FinancialTurnoverSummaryPrintData
import com.torratix.ecrmodel.user.User

import java.util.Date

/**
 * Holds no state, so one instance can serve repeated print calls.
 */
class FinancialTurnoverSummaryPrintTemplate : PrintTemplate {
    override fun print(printer: PrinterEntity, context: Context, intent: Intent) {
        val printData = createPrintData(context, intent)
        if (printData == null) return

        // Hard casts: the application context must be both a CroApplication and an Application, or
        // this throws before anything is printed.
        val formatterRegistry = (context.applicationContext as CroApplication).formatterRegistry
        val ecrModel = (context.applicationContext as Application).ecrModel
        val printJob = FinancialTurnoverSummaryPrintJob(context, printData, printer, formatterRegistry, ecrModel)

        // The service is reached through safe calls, so a missing connection or service drops the
        // job without throwing.
        Log.v(TAG, "Trying to print day by day summary")
        ((context.applicationContext as? CroApplication)?.ecrModel?.printServiceConnection?.service)?.print(printJob)
    }

    private fun createPrintData(context: Context, intent: Intent): FinancialTurnoverSummaryPrintData? {
        // The list and date extras are cast later without checks, so the caller must supply them
        // with exactly these types; seller and payment may be absent and then become null.
        val receiptsSummaryList = intent.getSerializableExtra("com.torratix.ecr.allReceiptsSummary")
        val receiptsLinesSummaryList = intent.getSerializableExtra("com.torratix.ecr.allReceiptsLinesSummary")
        val extraStartTime = intent.getSerializableExtra("com.torratix.ecr.ExtraStartDate")
        val extraEndTime = intent.getSerializableExtra("com.torratix.ecr.ExtraEndDate")
        val extraSeller = intent.getSerializableExtra("com.torratix.ecr.allReceiptsSummarySeller") as? User
        val extraPayment = intent.getSerializableExtra("com.torratix.ecr.allReceiptsSummaryPayment") as? PaymentMethod
        // A missing day-by-day flag counts as true.
        val extraDayByDayReport = intent.getBooleanExtra("com.torratix.ecr.ExtraDayByDayReport", true)

        return FinancialTurnoverSummaryPrintData.create(
            (context.applicationContext as CroApplication).ecrModel,
            receiptsSummaryList as MutableList<ReceiptEntity>,
            extraStartTime as Date,
            extraEndTime as Date,
            extraSeller,
            extraPayment,
            receiptsLinesSummaryList as MutableList<ReceiptLineEntity>,
            extraDayByDayReport
        )
    }

    /**
     * This report has no email printout, so callers always get null.
     */
    override fun getEmailPrint(printer: PrinterEntity, context: Context, intent: Intent): EmailReceiptPrintout? {
        return null
    }

    companion object {
        const val TAG = "FinancialTurnoverReportPrint"
    }
}
