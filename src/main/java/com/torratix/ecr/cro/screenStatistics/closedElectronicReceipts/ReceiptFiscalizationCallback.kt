/*
 * When given no error, reloads the receipt by its _id and hands the fresh copy to the fragment for
 * fiscalization. Any error ends the callback with nothing done.
 */
package com.torratix.ecr.cro.screenStatistics.closedElectronicReceipts

import com.torratix.ecrmodel.ECRError
import com.torratix.ecrmodel.entity.receipt.ReceiptEntity

private class ReceiptFiscalizationCallback(
    private val receiptEntity: ReceiptEntity,
    private val fragment: ClosedElectronicReceiptsFragmentCro,
) : (ECRError?) -> Unit {

    override fun invoke(error: ECRError?) {
        if (error != null) {
            return
        }

        // If the _id is missing or the provider returns null, the call ends quietly.
        val currentReceipt = receiptEntity._id
            ?.let { receiptId -> fragment.ecrModel.receiptProvider.get(receiptId) }
            ?: return

        fragment.fiscalizeReceipt(currentReceipt)
    }
}
