package com.torratix.ecr.cro.screenStatistics.closedElectronicReceipts

import com.torratix.ecr.utils.DateUtils
import com.torratix.ecrmodel.entity.eventLog.EventLogEntity
import java.util.Date

internal class PrintingCallback(
    private val fragment: ClosedElectronicReceiptsFragmentCro
) : (Boolean, EventLogEntity?) -> Unit {
    /**
     * The success flag is ignored; printing is handled on every outcome.
     */
    override fun invoke(success: Boolean, event: EventLogEntity?) {
        // Use the event time from the printing event if available, otherwise use current time
        val eventTime = event?.eventTime ?: DateUtils.now()
        // The print date is always the current time, while eventTime may come from the event.
        val printDate = Date()

        fragment.handlePrinting(eventTime, printDate, fragment.seller, fragment.paymentMethod, true)
    }
}
