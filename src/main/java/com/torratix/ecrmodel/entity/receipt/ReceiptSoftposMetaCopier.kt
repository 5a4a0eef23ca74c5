package com.torratix.ecrmodel.entity.receipt

import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.storage.MongoDBTransaction

/**
 * Copies the softpos_meta from the original receipt onto the new receipt.
 * Skipped when the original receipt has no softpos_meta.
 */
internal class ReceiptSoftposMetaCopier(
    private val originalReceipt: ReceiptEntity,
    private val newReceiptId: EntityId
) : Function1<MongoDBTransaction, Unit> {

    override fun invoke(transaction: MongoDBTransaction) {
        // Null softpos_meta means nothing is written, so the new receipt keeps whatever
        // softpos_meta it already had instead of being cleared.
        originalReceipt.softpos_meta?.let { newMeta ->
            ReceiptAdapter().withUpsertor(
                transaction,
                newReceiptId,
                SoftPosMetaUpsert(newMeta)
            )
        }
    }
}
