/*
 * Print callback that passes control back to the fragment's handlePrinting with the fragment's
 * current seller and payment method and a fixed true flag.
 */
package com.torratix.ecr.cro.screenStatistics.closedReceipts

import com.torratix.ecr.utils.DateUtils
import com.torratix.ecrmodel.entity.eventLog.EventLogEntity

import java.util.Date

internal class PrintReceiptsCallback(private val fragment: ClosedReceiptsFragmentCro) : (Boolean, EventLogEntity?) -> Unit {
    override fun invoke(success: Boolean, event: EventLogEntity?) {
        // Without an event, the event time falls back to DateUtils.now(), while the printer time
        // is always a fresh Date().
        val eventTime = event?.eventTime ?: DateUtils.now()
        val printerTime = Date()
        fragment.handlePrinting(eventTime, printerTime, fragment.seller, fragment.paymentMethod, true)
    }
}
