package com.torratix.ecrmodel.entity.receipt

import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.storage.MongoDBTransaction

/**
 * Copies the receiptType from the original receipt onto the new receipt.
 * Skipped when the original receipt has no receiptType.
 */
internal class ReceiptTypeCopier(
    private val originalReceipt: ReceiptEntity,
    private val newReceiptId: EntityId
) : Function1<MongoDBTransaction, Unit> {

    override fun invoke(transaction: MongoDBTransaction) {
        // A null receiptType skips the write, so the new receipt keeps its current type rather
        // than being set to null.
        originalReceipt.receiptType?.let { newType ->
            ReceiptAdapter().withUpsertor(
                transaction,
                newReceiptId,
                ReceiptTypeUpsertor(newType)
            )
        }
    }
}
