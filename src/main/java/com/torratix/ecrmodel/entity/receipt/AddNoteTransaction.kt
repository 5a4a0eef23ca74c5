/*
 * Writes a receipt note inside a MongoDB transaction by handing a SetNoteUpsert for the receipt to
 * the receipt adapter's withUpsertor.
 */
package com.torratix.ecrmodel.entity.receipt

import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.storage.MongoDBTransaction

internal class AddNoteTransaction(
    private val note: String?,
    private val receiptId: EntityId
) : (MongoDBTransaction) -> Unit {

    override fun invoke(transaction: MongoDBTransaction) {
        // A null note writes nothing to the transaction.
        note?.let { noteText ->
            ReceiptAdapter().withUpsertor(transaction, receiptId, SetNoteUpsert(noteText))
        }
    }
}
