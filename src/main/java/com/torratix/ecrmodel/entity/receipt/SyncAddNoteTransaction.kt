/*
 * Writes a receipt note in a MongoDB transaction through SyncSetNoteUpsert, using the same steps
 * as AddNoteTransaction.
 */
package com.torratix.ecrmodel.entity.receipt

import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.storage.MongoDBTransaction

internal class SyncAddNoteTransaction(
    private val note: String?,
    private val receiptId: EntityId
) : (MongoDBTransaction) -> Unit {

    override fun invoke(transaction: MongoDBTransaction) {
        // A null note writes nothing to the transaction.
        note?.let { noteText ->
            ReceiptAdapter().withUpsertor(transaction, receiptId, SyncSetNoteUpsert(noteText))
        }
    }
}
