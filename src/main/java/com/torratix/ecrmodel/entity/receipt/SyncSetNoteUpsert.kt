/*
 * Sets a receipt's note on the upsertor and executes it, the same steps as SetNoteUpsert.
 */
package com.torratix.ecrmodel.entity.receipt

import com.torratix.ecrmodel.storage.MongoDBUpsertor

internal class SyncSetNoteUpsert(
    private val note: String
) : (MongoDBUpsertor) -> Unit {

    override fun invoke(receiptUpsertor: MongoDBUpsertor) {
        ReceiptAdapter().setNote(receiptUpsertor, note)
        receiptUpsertor.execute()
    }
}
