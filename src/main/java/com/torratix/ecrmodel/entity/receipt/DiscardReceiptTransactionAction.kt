package com.torratix.ecrmodel.entity.receipt

import android.os.Looper
import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.storage.MongoDBTransaction
import kotlin.jvm.internal.Ref

/**
 * Discards the new receipt after payment reversal failed, then reports the payment error.
 * Built from a receipt id alone, it only marks the receipt discarded through an upsert within the
 * caller's transaction.
 */
internal class DiscardReceiptTransactionAction(
    private val newReceiptId: EntityId,
    private val origLooper: Looper?,
    private val completion: ((Error?, EntityId) -> Unit)?,
    private val lastPaymentError: Ref.ObjectRef<Error?>?
) : (MongoDBTransaction) -> Unit {

    constructor(receiptId: EntityId) : this(receiptId, null, null, null)

    override fun invoke(transaction: MongoDBTransaction) {
        ReceiptAdapter().withUpsertor(transaction, newReceiptId, DiscardReceiptUpsertAction)
        // Completion waits for the commit so the caller sees the receipt already discarded.
        if (origLooper != null && completion != null && lastPaymentError != null) {
            transaction.onComplete(ReversalFailureLogCallback(
                origLooper,
                completion,
                lastPaymentError,
                newReceiptId))
        }
    }
}
