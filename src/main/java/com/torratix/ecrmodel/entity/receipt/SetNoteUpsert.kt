/*
 * Sets a receipt's note on the given upsertor and then executes the upsertor.
 */
package com.torratix.ecrmodel.entity.receipt

import com.torratix.ecrmodel.storage.MongoDBUpsertor

internal class SetNoteUpsert(
    private val note: String
) : (MongoDBUpsertor) -> Unit {

    override fun invoke(receiptUpsertor: MongoDBUpsertor) {
        ReceiptAdapter().setNote(receiptUpsertor, note)
        receiptUpsertor.execute()
    }
}
