/*
 * Builds a shift report from intent extras and hands it to the print service. print reads the date
 * range, the paging values and two flags from the intent. Only when both dates are Date objects
 * does it call createPrintData and wrap the result in a ShiftPrintJob. createPrintData queries the
 * report provider directly for each section, then starts the asynchronous product query and waits
 * on a lock held in the companion object until the callback signals it. resetLock has to run
 * before that query starts, and unLock has to run on every callback path, so that the wait can
 * end.
 */
package com.torratix.ecr.cro.printing.shiftReport

import android.content.Context
import android.content.Intent
import android.util.Log
import com.torratix.ecr.Application
import com.torratix.ecr.print.EmailReceiptPrintout
import com.torratix.ecr.print.PrintTemplate
import com.torratix.ecrmodel.entity.printer.PrinterEntity
import com.torratix.ecrmodel.print.jobs.ReportPrintData
import com.torratix.ecrmodel.reports.CashMovementsReport
import com.torratix.ecrmodel.reports.DepositReport
import com.torratix.ecrmodel.reports.ShiftPaymentMethodReport
import com.torratix.ecrmodel.reports.ShiftProductReport
import com.torratix.ecrmodel.reports.TipShiftReport
import com.torratix.ecrmodel.reports.UserShiftReport
import com.torratix.ecrmodel.reports.VatShiftReport
import com.torratix.ecrmodel.utils.SynchronizationLock
import java.util.Date
import kotlin.concurrent.withLock

class ShiftPrintTemplate : PrintTemplate {

    override fun print(printer: PrinterEntity, context: Context, intent: Intent) {

        // A missing extra, or one that is not a Date, fails the check below, so nothing is printed
        // and only a log line is written.
        val startDateObject = intent.getSerializableExtra("com.torratix.ecr.ExtraStartDate")
        val endDateObject = intent.getSerializableExtra("com.torratix.ecr.ExtraEndDate")
        val isShortReport = intent.getBooleanExtra("com.torratix.ecr.ExtraShortReport", false)
        val daysInterval = intent.getBooleanExtra("com.torratix.ecr.ExtrasIMPLIFIED", false)
        // Skip and limit default to 0 and 10, so an intent without them asks each paged query for
        // its first ten rows.
        val dbSkip = intent.getIntExtra("com.torratix.ecr.ExtraDbSkip", 0)
        val dbLimit = intent.getIntExtra("com.torratix.ecr.ExtraDbLimit", 10)


        if (startDateObject is Date && endDateObject is Date) {

            val data = createPrintData(context, startDateObject, endDateObject, daysInterval, dbSkip, dbLimit, isShortReport)
            val job = ShiftPrintJob(context, data, printer, (context.applicationContext as Application).formatterRegistry, (context.applicationContext as Application).ecrModel)

            // If the connection has no service, the ?. call skips printing and no error is raised.
            Log.v(TAG, "Trying to print shift report")
            (context.applicationContext as Application).ecrModel.printServiceConnection.service?.print(job)

        } else {
            Log.i(TAG, "Intent is start and/or end dates")
        }

    }

    private fun createPrintData(context: Context, startDate: Date, endDate: Date, daysInterval: Boolean, dbSkip: Int, dbLimit: Int, isShortReportFromIntent: Boolean): ReportPrintData {

        val model = (context.applicationContext as Application).ecrModel
        val config = model.configService.config
        val isNotInTrainingMode = !model.settingsProvider.trainingMode

        // Starts empty and stays empty unless the callback reports no error and a MutableList, so
        // a failed product query still gives a report with an empty product section.
        var listOfGroupedProductsReport: List<Pair<String, List<ShiftProductReport>>> = mutableListOf()

        // Every paged query below uses the same range, skip and limit; turnover and the product
        // report take only the dates.
        var vatShiftReports: List<VatShiftReport> = model.reportProvider.getVatShiftReportsWithConsumptionTax(startDate, endDate, dbSkip, dbLimit)
        var paymentMethodShiftReports: List<ShiftPaymentMethodReport> = model.reportProvider.getPaymentMethodShiftReports(startDate, endDate, dbSkip, dbLimit)
        var usersShiftReports: List<UserShiftReport> = model.reportProvider.getUsersShiftReports(startDate, endDate, dbSkip, dbLimit)
        var cashMovementShiftReports: List<CashMovementsReport> = model.reportProvider.getCashMovementShiftReports(startDate, endDate, dbSkip, dbLimit)
        // Cash in hand also receives whether training mode is off.
        val cashInHand = model.reportProvider.getSpecificShiftCashInHand(
                isNotInTrainingMode, startDate, endDate, dbSkip, dbLimit)
        var cashDeposit: List<DepositReport> = model.reportProvider.getDepositsReport(startDate, endDate, dbSkip, dbLimit)
        var discounts = model.reportProvider.getSpecificShiftDiscounts(startDate, endDate, dbSkip, dbLimit)
        val turnover = model.reportProvider.getTurnoverShiftReport(startDate, endDate)
        var tipsPerUser: List<TipShiftReport> = model.reportProvider.getTipShiftReportsPerUser(startDate, endDate, dbSkip, dbLimit)
        var tipsPerPayment: List<TipShiftReport> = model.reportProvider.getTipShiftReportsPerPayment(startDate, endDate, dbSkip, dbLimit)
        // Puts the shared lock back in its starting state before the query is started, so the wait
        // below is tied to this query's callback.
        resetLock()
        model.reportProvider.getShiftReportOfProducts(startDate, endDate) { list, error ->
            if (error == null && list is MutableList<Pair<String, List<ShiftProductReport>>>) {
                listOfGroupedProductsReport = list
            }
            // Runs whether or not the query succeeded, so the wait below can end in both cases.
            unLock()
        }
        // Blocks until the product report callback signals the lock
        lock()

        // Sections are passed in the order the constructor expects; the VAT reports go in as a new
        // mutable list.
        val template = ReportPrintData(
                config.general.getLocale(),
                startDate, endDate, vatShiftReports.toMutableList(),
                paymentMethodShiftReports,
                listOfGroupedProductsReport,
                usersShiftReports,
                cashMovementShiftReports,
                cashInHand,
                cashDeposit,
                discounts,
                tipsPerUser,
                tipsPerPayment,
                turnover,
                daysInterval,
                isShortReportFromIntent
        )
        return template
    }

    /**
     * Signals the shared lock while holding it; the product report callback calls it to release
     * lock().
     */
    internal fun unLock() {
        lock.withLock {
            lock.signalize()
        }
    }

    private fun resetLock() {
        lock.withLock {
            lock.reset()
        }
    }

    /**
     * Waits on the companion lock, which all instances share, so every shift report built through
     * this class waits on the same lock.
     */
    private fun lock() {
        lock.withLock {
            lock.waitForNotification()
        }
    }

    /**
     * Shift reports have no email form here, so this always returns null.
     */
    override fun getEmailPrint(printer: PrinterEntity, context: Context, intent: Intent): EmailReceiptPrintout? {
        return null
    }

    companion object {
        const val TAG = "ShiftPrintTemplate"
        /**
         * One lock, created with false, for every ShiftPrintTemplate.
         */
        private val lock = SynchronizationLock(false)
    }
}
