/*
 * Applies a receipt type, which may be null, to the receipt with the given ID inside a
 * transaction. SetReceiptTypeUpsert does the write through the adapter's upsertor, and
 * SetReceiptTypeCompletion reports back once the transaction completes.
 */
package com.torratix.ecrmodel.entity.receipt

import com.torratix.ecrmodel.ECRError
import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.storage.MongoDBTransaction

internal class SetReceiptTypeAction (
    private val id: EntityId,
    private val receiptType: ReceiptEntity.Companion.ReceiptType?,
    private val completion: ((ECRError?) -> Unit)?
) : (MongoDBTransaction) -> Unit {
    override fun invoke(transaction: MongoDBTransaction) {
        with(ReceiptAdapter()) {
            withUpsertor(transaction, id, SetReceiptTypeUpsert(receiptType))
        }
        transaction.onComplete(SetReceiptTypeCompletion(completion))
    }
}
