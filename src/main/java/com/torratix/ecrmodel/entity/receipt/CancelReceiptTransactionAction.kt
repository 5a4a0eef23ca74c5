/*
 * Transaction body for an accepted cancellation. It updates the original receipt through an
 * upsertor that carries the new receipt id, then registers a callback that reports the result when
 * the transaction completes.
 */
package com.torratix.ecrmodel.entity.receipt

import android.os.Looper
import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.storage.MongoDBTransaction

internal class CancelReceiptTransactionAction(
    private val origReceiptId: EntityId,
    private val newReceiptId: EntityId,
    private val origLooper: Looper,
    private val completion: ((Error?, EntityId) -> Unit),
    private val error: Error?,
    private val provider: ReceiptProvider
) : (MongoDBTransaction) -> Unit {
    override fun invoke(transaction: MongoDBTransaction) {
        ReceiptAdapter().withUpsertor(transaction, origReceiptId, CancelReceiptUpsertor(newReceiptId))
        // The callback receives the transaction's success flag and turns it into the single call
        // to completion.
        transaction.onComplete(CancelReceiptOnCompleteCallback(
            origLooper,
            completion,
            error,
            newReceiptId,
            provider))
    }
}
