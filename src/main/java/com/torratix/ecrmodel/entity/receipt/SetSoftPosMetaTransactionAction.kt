/*
 * Copies the original receipt's softpos_meta onto the new receipt within the given transaction.
 */
package com.torratix.ecrmodel.entity.receipt

import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.storage.MongoDBTransaction

internal class SetSoftPosMetaTransactionAction(
    private val originalReceipt: ReceiptEntity,
    private val newReceiptId: EntityId
) : (MongoDBTransaction) -> Unit {
    override fun invoke(transaction: MongoDBTransaction) {
        // Without metadata no upsert runs, and the new receipt is left untouched.
        originalReceipt.softpos_meta?.let { softposMeta ->
            ReceiptAdapter().withUpsertor(transaction, newReceiptId, SetSoftPosMetaUpsertAction(softposMeta))
        }
    }
}
