/*
 * Deletes a receipt inside a storage transaction and registers a callback that reports the outcome
 * on the caller's looper.
 */
package com.torratix.ecrmodel.entity.receipt

import android.os.Looper
import com.torratix.ecrmodel.storage.MongoDBTransaction

internal class DeleteReceiptTransactionAction(
    private val entity: ReceiptEntity,
    private val origLooper: Looper,
    private val completion: ((Boolean) -> Unit)?
): (MongoDBTransaction) -> Unit {

    override fun invoke(transaction: MongoDBTransaction) {

        // A receipt with no id deletes nothing, yet the callback is still registered.
        entity._id?.let { receiptId ->
            ReceiptAdapter().delete(receiptId)
        }

        transaction.onComplete(DeleteReceiptCompletionCallback(origLooper, completion))
    }
}
