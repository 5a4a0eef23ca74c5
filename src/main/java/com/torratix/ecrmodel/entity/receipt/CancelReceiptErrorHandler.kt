/*
 * Handles the result of the cancellation step. When there is no error or only a fiscalization
 * warning, it runs a transaction that updates the original receipt and reports back later. On any
 * other error it discards the new receipt and posts the error to the caller on origLooper's
 * thread.
 */
package com.torratix.ecrmodel.entity.receipt

import android.os.Handler
import android.os.Looper
import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.fiscalization.FiscalizationWarning

internal class CancelReceiptErrorHandler(
    private val provider: ReceiptProvider,
    private val origLooper: Looper,
    private val newReceiptId: EntityId,
    private val completion: ((Error?, EntityId) -> Unit),
    private val origReceiptId: EntityId
) : (Error?) -> Unit {
    override fun invoke(error: Error?) {
        // A fiscalization warning still counts as success for the cancellation
        if (error == null || error is FiscalizationWarning) {
            provider.model.ledgerSyncService.withTransaction(CancelReceiptTransactionAction(
                origReceiptId,
                newReceiptId,
                origLooper,
                completion,
                error,
                provider))
        } else {
            // The discard transaction runs without being awaited, and completion is posted right
            // away with the original error and the new receipt id.
            provider.model.ledgerSyncService.withTransaction(DiscardReceiptTransaction(newReceiptId))
            val origLooper = Handler(origLooper)
            origLooper.post {
                completion(error, newReceiptId)
            }
        }
    }
}
