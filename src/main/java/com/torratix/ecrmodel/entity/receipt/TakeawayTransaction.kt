/*
 * Copies the original receipt's takeaway flag onto the new receipt inside a transaction; if that
 * flag is null, no upsert runs at all.
 */
package com.torratix.ecrmodel.entity.receipt

import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.storage.MongoDBTransaction

internal class TakeawayTransaction internal constructor(val originalReceipt: ReceiptEntity, val newReceiptId: EntityId) : (MongoDBTransaction) -> Unit {
    override fun invoke(transaction: MongoDBTransaction) {
        originalReceipt.isTakeaway?.let {
            ReceiptAdapter().withUpsertor(transaction, newReceiptId, TakeawayUpsert(it))
        }
    }
}
