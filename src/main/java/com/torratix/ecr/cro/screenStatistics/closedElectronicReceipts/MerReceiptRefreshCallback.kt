/*
 * Handles the end of one receipt's MER status refresh by moving on to the next receipt. It carries
 * running counts of updated and failed refreshes. The next step is always posted to the main
 * thread, whatever thread invokes this callback.
 */
package com.torratix.ecr.cro.screenStatistics.closedElectronicReceipts

import com.torratix.ecrmodel.MainThreadExecutor
import com.torratix.ecrmodel.entity.receipt.ReceiptEntity

private class MerReceiptRefreshCallback(
    private val updatedCount: Int,
    private val failedCount: Int,
    private val fragment: ClosedElectronicReceiptsFragmentCro,
    private val receipts: List<ReceiptEntity>,
    private val index: Int
) : (Boolean, Error?) -> Unit {

    override fun invoke(success: Boolean, error: Error?) {
        val mainThreadExecutor = MainThreadExecutor()
        mainThreadExecutor.execute {
            fragment.refreshNextMerReceipt(
                receipts = receipts,
                index = index + 1,
                updatedCount = if (success && error == null) updatedCount + 1 else updatedCount,
                failedCount = if (!success || error != null) failedCount + 1 else failedCount
            )
        }
    }
}
