/*
 * Builds a print job that holds only the VAT shift reports for a date range, along with the locale
 * from the model's configuration. The companion create makes a single paged VAT query and returns
 * the result directly, without waiting on any callback.
 */
package com.torratix.ecrmodel.print.jobs

import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.reports.VatShiftReport
import com.torratix.ecrmodel.utils.SynchronizationLock
import java.util.Date
import java.util.Locale
import kotlin.concurrent.withLock

class VatReportPrintData(
    defaultLocale: Locale,
    val beginningOfShift: Date,
    val endOfShift: Date,
    val vats: MutableList<VatShiftReport>,
) : PrintJobData(defaultLocale) {

    companion object {
        private val lock = SynchronizationLock(false)

        fun create(
            ecrModel: Model,
            startDate: Date,
            endDate: Date,
            skip: Int,
            limit: Int
        ): VatReportPrintData {
            val config = ecrModel.configService.config

            // The query result is copied into a mutable list because the vats property is declared
            // as MutableList.
            val vatShiftReports: MutableList<VatShiftReport> =
                ecrModel.reportProvider.getVatShiftReports(startDate, endDate, skip, limit).toMutableList()

            return VatReportPrintData(
                defaultLocale = config.general.getLocale(),
                beginningOfShift = startDate,
                endOfShift = endDate,
                vats = vatShiftReports
            )
        }

        private fun unLock() {
            VatReportPrintData.lock.withLock {
                VatReportPrintData.lock.signalize()
            }
        }

        private fun resetLock() {
            VatReportPrintData.lock.withLock {
                VatReportPrintData.lock.reset()
            }
        }

        private fun lock() {
            VatReportPrintData.lock.withLock {
                VatReportPrintData.lock.waitForNotification()
            }
        }
    }

}
