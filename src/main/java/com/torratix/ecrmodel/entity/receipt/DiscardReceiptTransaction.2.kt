package com.torratix.ecrmodel.entity.receipt

import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.storage.MongoDBTransaction

/**
 * Marks newReceiptId as discarded inside the given transaction.
 */
internal class DiscardReceiptTransaction(
    private val newReceiptId: EntityId
) : (MongoDBTransaction) -> Unit {
    override fun invoke(transaction: MongoDBTransaction) {
        ReceiptAdapter().withUpsertor(transaction, newReceiptId, DiscardReceiptUpsertor)
    }
}
