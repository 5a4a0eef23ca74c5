package com.torratix.ecrmodel.entity.receipt

import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.storage.MongoDBTransaction

internal class DiscardReceiptTransactionAction(
    private val receiptId: EntityId
): (MongoDBTransaction) -> Unit {

    /**
     * Marks the receipt discarded through an upsert within the caller's transaction.
     */
    override fun invoke(transaction: MongoDBTransaction) {
        val adapter = ReceiptAdapter()
        adapter.withUpsertor(transaction, receiptId, DiscardReceiptUpsertAction)
    }
}
