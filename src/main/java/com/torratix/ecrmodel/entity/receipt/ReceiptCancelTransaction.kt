package com.torratix.ecrmodel.entity.receipt

import android.os.Looper
import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.storage.MongoDBTransaction
import kotlin.jvm.internal.Ref

/**
 * Marks the new receipt as discarded and, once the transaction completes,
 * reports the result through [ReceiptErrorCallback].
 */
internal class ReceiptCancelTransaction(
    private val newReceiptId: EntityId,
    private val origLooper: Looper,
    private val completion: (Error?, EntityId) -> Unit,
    private val lastPaymentError: Ref.ObjectRef<Error?>
) : Function1<MongoDBTransaction, Unit> {

    override fun invoke(transaction: MongoDBTransaction) {
        // The discard write and the completion callback are registered on the same transaction, so
        // completion runs only after the discard step has finished.
        ReceiptAdapter().withUpsertor(transaction, newReceiptId, ReceiptDiscardUpsertor)
        // Execute the callback on the original looper
        transaction.onComplete(
            ReceiptErrorCallback(origLooper, completion, lastPaymentError, newReceiptId)
        )
    }
}
