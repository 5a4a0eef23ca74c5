/*
 * In one storage transaction, copies the cancelled receipt's id and partner data onto the new
 * receipt, marks the original as cancelled by the new one, and registers CancelResultCallback to
 * report the outcome.
 */
package com.torratix.ecrmodel.entity.receipt

import android.os.Looper
import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.storage.MongoDBTransaction

internal class CancelReceiptTransaction internal constructor(
    val newReceiptId: EntityId,
    val origReceiptId: EntityId,
    val originalReceipt: ReceiptEntity,
    val origLooper: Looper,
    val completion: (Error?, EntityId) -> Unit,
    val error: Error?,
    val provider: ReceiptProvider

) : (MongoDBTransaction) -> Unit {
    override fun invoke(transaction: MongoDBTransaction) {
        ReceiptAdapter().withUpsertor(transaction, newReceiptId, CopyPartnerUpsert(origReceiptId, originalReceipt))
        ReceiptAdapter().withUpsertor(transaction, origReceiptId, CancelReceiptUpsert(newReceiptId))
        // The incoming error, which may be null or a fiscalization warning, is passed through to
        // the callback.
        transaction.onComplete(CancelResultCallback(origLooper, completion, error, newReceiptId, provider))
    }
}
