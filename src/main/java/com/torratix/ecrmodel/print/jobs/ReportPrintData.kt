/*
 * Collects the shift reports for a date range into one print job object. The companion create runs
 * each paged report query on the model's report provider with the same start, end, skip and limit.
 * The product report arrives through a callback, so create waits on a companion-level lock until
 * that callback fires, and only then builds the object. Every call to create shares that one lock.
 */
package com.torratix.ecrmodel.print.jobs

import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.reports.CashInHandShiftReport
import com.torratix.ecrmodel.reports.CashMovementsReport
import com.torratix.ecrmodel.reports.DepositReport
import com.torratix.ecrmodel.reports.DiscountShiftReport
import com.torratix.ecrmodel.reports.ShiftPaymentMethodReport
import com.torratix.ecrmodel.reports.ShiftProductReport
import com.torratix.ecrmodel.reports.TipShiftReport
import com.torratix.ecrmodel.reports.UserShiftReport
import com.torratix.ecrmodel.reports.VatShiftReport
import com.torratix.ecrmodel.utils.SynchronizationLock
import java.math.BigDecimal
import java.util.Date
import java.util.Locale
import kotlin.concurrent.withLock

class ReportPrintData(
    defaultLocale: Locale,
    val beginningOfShift: Date,
    val endOfShift: Date,
    val vats: MutableList<VatShiftReport>,
    val listOfPaymentMethods: List<ShiftPaymentMethodReport>,
    val groupedProductsReports: List<Pair<String, List<ShiftProductReport>>>,
    val userReports: List<UserShiftReport>,
    val cashMovementsReports: List<CashMovementsReport>,
    val cashInHandReports: List<CashInHandShiftReport>,
    val depositReports: List<DepositReport>,
    val discountReports: List<DiscountShiftReport>,
    val tipsReportsPerUser: List<TipShiftReport>,
    val tipsReportsPerPayment: List<TipShiftReport>,
    val turnoverReport: BigDecimal?,
    val simplified: Boolean,
    val isShortReport: Boolean,
) : PrintJobData(defaultLocale) {

    companion object {
        /**
         * One lock instance held by the companion, so every create call waits and signals on the
         * same object.
         */
        private val lock = SynchronizationLock(false)

        /**
         * skip and limit go to every report query except the turnover query, which takes only the
         * two dates.
         */
        fun create(
            ecrModel: Model,
            startDate: Date,
            endDate: Date,
            simplified: Boolean,
            skip: Int,
            limit: Int,
            isShortReport: Boolean
        ): ReportPrintData {
            val config = ecrModel.configService.config

            val isTrainingMode = ecrModel.settingsProvider.getTrainingMode()
            // Only the cash-in-hand query takes this flag; the other reports are fetched the same
            // way in training and live mode.
            val isLiveMode = !isTrainingMode
            // Starts empty so that, if the callback reports an error or hands back anything other
            // than a mutable list, the job still prints with no product groups.
            var listOfGroupedProductsReport: List<Pair<String, List<ShiftProductReport>>> = mutableListOf()
            val vatShiftReports: MutableList<VatShiftReport> =
                ecrModel.reportProvider.getVatShiftReports(startDate, endDate, skip, limit).toMutableList()
            val listOfPaymentMethods =
                ecrModel.reportProvider.getPaymentMethodShiftReports(startDate, endDate, skip, limit)
            val usersShiftReports = ecrModel.reportProvider.getUsersShiftReports(startDate, endDate, skip, limit)
            val cashMovementShiftReports =
                ecrModel.reportProvider.getCashMovementShiftReports(startDate, endDate, skip, limit)
            val specificShiftCashInHand =
                ecrModel.reportProvider.getSpecificShiftCashInHand(isLiveMode, startDate, endDate, skip, limit)
            val depositsReport = ecrModel.reportProvider.getDepositsReport(startDate, endDate, skip, limit)
            val specificShiftDiscounts = ecrModel.reportProvider.getSpecificShiftDiscounts(startDate, endDate, skip, limit)
            val tipShiftReportsPerUser = ecrModel.reportProvider.getTipShiftReportsPerUser(startDate, endDate, skip, limit)
            val tipShiftReportsPerPayment = ecrModel.reportProvider.getTipShiftReportsPerPayment(startDate, endDate, skip, limit)
            // The turnover report may be null, and it is passed through unchanged as the nullable
            // turnoverReport.
            val turnoverShiftReport = ecrModel.reportProvider.getTurnoverShiftReport(startDate, endDate)


            // the product report arrives through a callback; wait for it before building the data
            resetLock()
            // The call order is resetLock, then this request, then lock(); the callback's unLock
            // is what lets lock() return.
            ecrModel.reportProvider.getShiftReportOfProducts(startDate, endDate, { element, error ->
                run {
                    if (error == null && element is MutableList<*>) {
                        listOfGroupedProductsReport = element
                    }
                    // unLock runs whether or not an error came back, so a failed product query
                    // still ends the wait below rather than leaving create blocked.
                    unLock()
                }
            })
            // Blocks here until the callback has signalled, so listOfGroupedProductsReport holds
            // the callback's value, or the empty default, before it is read.
            lock()

            return ReportPrintData(
                defaultLocale = config.general.getLocale(),
                beginningOfShift = startDate,
                endOfShift = endDate,
                vats = vatShiftReports,
                listOfPaymentMethods = listOfPaymentMethods,
                groupedProductsReports = listOfGroupedProductsReport,
                userReports = usersShiftReports,
                cashMovementsReports = cashMovementShiftReports,
                cashInHandReports = specificShiftCashInHand,
                depositReports = depositsReport,
                discountReports = specificShiftDiscounts,
                tipsReportsPerUser = tipShiftReportsPerUser,
                tipsReportsPerPayment = tipShiftReportsPerPayment,
                turnoverReport = turnoverShiftReport,
                simplified = simplified,
                isShortReport = isShortReport
            )
        }

        /**
         * Takes the lock before signalling, so the signal is sent while the lock is held, as
         * withLock requires for the waiter to be notified.
         */
        private fun unLock() {
            ReportPrintData.lock.withLock {
                ReportPrintData.lock.signalize()
            }
        }

        private fun resetLock() {
            // reset only when the ReportPrintData.create will be called, so only before lock()
            ReportPrintData.lock.withLock {
                ReportPrintData.lock.reset()
            }
        }

        /**
         * waitForNotification is called inside withLock, so the lock is held while create waits
         * for the callback's signal.
         */
        private fun lock() {
            ReportPrintData.lock.withLock {
                ReportPrintData.lock.waitForNotification()
            }
        }

    }

}
