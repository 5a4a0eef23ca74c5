/*
 * Writes the id of the receipt being cancelled onto the target receipt and executes the upsert; no
 * other fields are set here.
 */
package com.torratix.ecrmodel.entity.receipt

import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.storage.MongoDBUpsertor

internal class CancelsReceiptUpsert internal constructor(val origReceiptId: EntityId) : (MongoDBUpsertor) -> Unit {
    override fun invoke(upsertor: MongoDBUpsertor) {
        ReceiptAdapter().setCancelsReceiptId(upsertor, origReceiptId)
        upsertor.execute()
    }
}
