/*
 * Inside a transaction, copies the original receipt's old manual sale number onto the receipt with
 * receiptId; when that number is null, nothing is written.
 */
package com.torratix.ecrmodel.entity.receipt

import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.storage.MongoDBTransaction

internal class OldSaleNumberTransaction(private val receipt: ReceiptEntity, private val receiptId: EntityId): (MongoDBTransaction)->Unit {
    override fun invoke(transaction: MongoDBTransaction) {
        receipt.oldSaleManualNumber?.let { manualNumber ->
            val id = receiptId
            ReceiptAdapter().withUpsertor(transaction, id, OldManualNumberUpsert(manualNumber))
        }
    }
}
