/*
 * Serves as a transaction step that sets the receipt's table id through an upsert when a table id
 * is given.
 */
package com.torratix.ecrmodel.entity.receipt

import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.storage.MongoDBTransaction

internal class AddTableToReceiptTransaction(
    private val tableId: String?,
    private val receiptId: EntityId,
) : (MongoDBTransaction) -> Unit {
    override fun invoke(transaction: MongoDBTransaction) {
        // A null table id leaves the receipt untouched.
        tableId?.let { tbId ->
            ReceiptAdapter().withUpsertor(transaction, receiptId) { manager ->
                ReceiptAdapter().setReceiptTableId(manager, tbId)
                manager.execute()
            }
        }
    }
}
