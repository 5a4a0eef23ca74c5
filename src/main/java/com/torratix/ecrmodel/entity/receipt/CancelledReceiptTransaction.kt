/*
 * A transaction step that opens an upsertor for the new receipt. It lets CancelledReceiptUpsertor
 * write the link back to the original and copy data from the original receipt.
 */
package com.torratix.ecrmodel.entity.receipt

import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.storage.MongoDBTransaction

internal class CancelledReceiptTransaction(
    private val newReceiptId: EntityId,
    private val origReceiptId: EntityId,
    private val originalReceipt: ReceiptEntity
) : (MongoDBTransaction) -> Unit {
    override fun invoke(transaction: MongoDBTransaction) {
        ReceiptAdapter().withUpsertor(transaction, newReceiptId, CancelledReceiptUpsertor(origReceiptId, originalReceipt))
    }
}
