/*
 * Prints the cash register balance report for a date range carried by an intent. print reads the
 * start and end Date extras and gathers three reports for that range through createPrintData. It
 * then builds a CashRegisterBalancePrintJob and hands it to the model's print service. While the
 * print data is prepared, a SynchronizationLock held in the companion object, and so shared by
 * every instance, is reset. No email version is offered.
 */
package com.torratix.ecr.cro.printing.cashRegisterBalance

import android.content.Context
import android.content.Intent
import android.util.Log
import com.torratix.ecr.Application
import com.torratix.ecr.print.EmailReceiptPrintout
import com.torratix.ecr.print.PrintTemplate
import com.torratix.ecrmodel.entity.printer.PrinterEntity
import com.torratix.ecrmodel.print.jobs.CashRegisterBalancePrintData
import com.torratix.ecrmodel.utils.SynchronizationLock
import java.util.Date
import kotlin.concurrent.withLock

/**
 * Print template for the cash register balance report
 */
class CashRegisterBalancePrintTemplate : PrintTemplate {

    override fun print(printer: PrinterEntity, context: Context, intent: Intent) {
        val fromDate = intent.getSerializableExtra("com.torratix.ecr.ExtraStartDate")
        val toDate = intent.getSerializableExtra("com.torratix.ecr.ExtraEndDate")

        // Both extras must be Date instances; if either is missing or of another type, a log line
        // is written and nothing prints.
        if (fromDate is Date && toDate is Date) {
            val printData = createPrintData(context, fromDate, toDate)
            val formatters = (context.applicationContext as Application).formatterRegistry
            val ecrModel = (context.applicationContext as Application).ecrModel

            val job = CashRegisterBalancePrintJob(context, printData, printer, formatters, ecrModel)

            // If the print service connection has no service at that moment, the call is skipped
            // and nothing is printed.
            Log.v(TAG, "Trying to print cash register balance report")
            (context.applicationContext as Application).ecrModel.printServiceConnection.service?.print(job)
        }
        else  {
            Log.i(TAG, "Intent is start and/or end dates")
        }
    }

    private fun createPrintData(context: Context, fromDate: Date, toDate: Date): CashRegisterBalancePrintData {
        val ecrModel = (context.applicationContext as Application).ecrModel
        val config = ecrModel.configService.config

        // Each report query passes 0 and Int.MAX_VALUE, so every row of the range counts in the
        // totals.
        val paymentMethodShiftReports = ecrModel.reportProvider.getPaymentMethodShiftReports(fromDate, toDate, 0, Int.MAX_VALUE)
        val depositsReport = ecrModel.reportProvider.getDepositsReport(fromDate, toDate, 0, Int.MAX_VALUE)
        val tipShiftReportsPerPayment = ecrModel.reportProvider.getTipShiftReportsPerPayment(fromDate, toDate, 0, Int.MAX_VALUE)

        // The shared lock is reset after all three report queries have run and before the print
        // data is returned.
        resetLock()

        return CashRegisterBalancePrintData(
            config.general.getLocale(),
            fromDate,
            toDate,
            paymentMethodShiftReports,
            depositsReport,
            tipShiftReportsPerPayment
        )
    }

    /**
     * The reset runs inside withLock, so it happens while the shared lock is held.
     */
    private fun resetLock() {
        lock.withLock {
            lock.reset()
        }
    }

    private fun lock(): Unit =
        lock.withLock {
            lock.waitForNotification()
        }

    /**
     * Returns null because this report has no email printout.
     */
    override fun getEmailPrint(printer: PrinterEntity, context: Context, intent: Intent): EmailReceiptPrintout? {
        return null
    }

    companion object {
        const val TAG = "CashBalancePrintTemplate"

        private val lock = SynchronizationLock(false)
    }

}
