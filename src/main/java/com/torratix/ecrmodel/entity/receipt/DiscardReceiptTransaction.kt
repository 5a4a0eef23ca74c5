package com.torratix.ecrmodel.entity.receipt

import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.storage.MongoDBTransaction

/**
 * Discards the receipt with this id inside a storage transaction: marks newReceiptId as
 * discarded inside the given transaction.
 */
internal class DiscardReceiptTransaction internal constructor(val newReceiptId: EntityId) : (MongoDBTransaction) -> Unit {
    override fun invoke(transaction: MongoDBTransaction) {
        ReceiptAdapter().withUpsertor(transaction, newReceiptId, DiscardReceiptUpsert)
    }
}
