/*
 * Gathers a cash register balance for a shift: payment method totals, deposits and tips per user
 * between two dates. The factory runs three report queries with the same paging, resets a shared
 * lock, and then wraps the three lists with the locale from the configuration.
 */
package com.torratix.ecrmodel.print.jobs

import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.reports.DepositReport
import com.torratix.ecrmodel.reports.ShiftPaymentMethodReport
import com.torratix.ecrmodel.reports.TipShiftReport
import com.torratix.ecrmodel.utils.SynchronizationLock
import java.util.Date
import java.util.Locale
import kotlin.concurrent.withLock

class CashRegisterBalancePrintData(
        defaultLocale: Locale,
        val beginningOfShift: Date,
        val endOfShift: Date,
        val listOfPaymentMethods: List<ShiftPaymentMethodReport>,
        val depositReports: List<DepositReport>,
        val listTipsReport: List<TipShiftReport>
) : PrintJobData(defaultLocale) {

    companion object {

        /**
         * It is kept in the companion, so one lock serves every call to create in the process.
         */
        private val lock = SynchronizationLock(false)

        /**
         * The three reports are queried on the calling thread, so it should not run on a thread
         * that has to stay responsive.
         */
        fun create(ecrModel: Model, startDate:Date, endDate:Date, skip: Int, limit: Int): CashRegisterBalancePrintData {
            val config = ecrModel.configService.config

            // The same skip and limit are passed to all three queries, so each list is paged
            // separately and not as one combined list.
            val listOfPaymentMethods = ecrModel.reportProvider.getPaymentMethodShiftReports(startDate, endDate, skip, limit)
            val depositReports = ecrModel.reportProvider.getDepositsReport(startDate, endDate, skip ,limit )
            val listTipsReport = ecrModel.reportProvider.getTipShiftReportsPerUser(startDate, endDate, skip, limit)

           // No callback is awaited here, so the lock is only reset and never waited on
                resetLock()

            return CashRegisterBalancePrintData(
                    config.general.getLocale(),
                    beginningOfShift = startDate,
                    endOfShift = endDate,
                    listOfPaymentMethods = listOfPaymentMethods,
                    depositReports = depositReports,
                    listTipsReport = listTipsReport
            )
        }

        private fun resetLock() {
            // withLock holds the lock while reset runs and releases it even if reset throws.
            lock.withLock {
                lock.reset()
            }
        }

        private fun lock() {
            // The wait for a notification runs only while this thread holds the lock.
            lock.withLock {
                lock.waitForNotification()
            }
        }
    }
}
