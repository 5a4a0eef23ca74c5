/*
 * Copies the original receipt's takeaway flag onto the new receipt within the given transaction.
 */
package com.torratix.ecrmodel.entity.receipt

import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.storage.MongoDBTransaction

internal class SetTakeawayTransactionAction(
    private val originalReceipt: ReceiptEntity,
    private val newReceiptId: EntityId
) : (MongoDBTransaction) -> Unit {
    override fun invoke(transaction: MongoDBTransaction) {
        // A null flag skips the upsert entirely, while false is still copied.
        originalReceipt.isTakeaway?.let {
            val isTakeaway = it
            ReceiptAdapter().withUpsertor(transaction, newReceiptId, SetTakeawayUpsertAction(isTakeaway))
        }
    }
}
