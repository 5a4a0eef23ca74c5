package com.torratix.ecrmodel.entity.receipt

import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.storage.MongoDBTransaction

/**
 * MongoDB transaction for marking a new cancellation receipt with the same type as the original
 * receipt being cancelled.
 */
internal class CancelClosedReceiptTypeTransaction(
    private val originalReceipt: ReceiptEntity,
    private val newReceiptId: EntityId
) : (MongoDBTransaction) -> Unit {

    override fun invoke(transaction: MongoDBTransaction) {

        // No upsert happens when the original receipt has no type, so the cancellation receipt
        // keeps whatever type it already had.
        originalReceipt.receiptType?.let { receiptType ->
            ReceiptAdapter().withUpsertor(transaction, newReceiptId) { upsertor ->
                upsertor.set(ReceiptEntity::receiptType.name, receiptType.name)
                // The upsertor only writes once execute runs; setting the field alone changes
                // nothing.
                upsertor.execute()
            }
        }
    }
}
