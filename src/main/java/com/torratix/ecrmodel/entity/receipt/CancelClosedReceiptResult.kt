/*
 * Handles the error result for a new receipt that cancels origReceiptId. A real error discards the
 * new receipt in its own transaction and posts the error to the completion on the original looper.
 * No error, or only a fiscalization warning, goes on to CancelReceiptTransaction, which links the
 * two receipts.
 */
package com.torratix.ecrmodel.entity.receipt

import android.os.Handler
import android.os.Looper
import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.fiscalization.FiscalizationWarning

internal class CancelClosedReceiptResult internal constructor(
    val provider: ReceiptProvider,
    val origLooper: Looper,
    val newReceiptId: EntityId,
    val completion: (Error?, EntityId) -> Unit,
    val origReceiptId: EntityId,
    val originalReceipt: ReceiptEntity

) : (Error?) -> Unit {
    override fun invoke(error: Error?) {
        // A real error (not a fiscalization warning) discards the new receipt
        if (error != null && error !is FiscalizationWarning) {
            provider.model.ledgerSyncService.withTransaction(DiscardReceiptTransaction(newReceiptId))
            Handler(origLooper).post {
                completion(
                    error,
                    newReceiptId
                )
            }

            // Returning here keeps the cancel transaction from also running against a discarded
            // receipt.
            return
        }
        provider.model.ledgerSyncService.withTransaction(CancelReceiptTransaction(newReceiptId, origReceiptId, originalReceipt, origLooper, completion, error, provider))
    }
}
