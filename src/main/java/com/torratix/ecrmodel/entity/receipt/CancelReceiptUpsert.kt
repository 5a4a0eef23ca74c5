/*
 * Marks a receipt as cancelled by recording which receipt cancelled it, setting the cancelled flag
 * and stamping the current time, then executes the upsert.
 */
package com.torratix.ecrmodel.entity.receipt

import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.storage.MongoDBUpsertor
import java.util.Date

internal class CancelReceiptUpsert internal constructor(val newReceiptId: EntityId) : (MongoDBUpsertor) -> Unit {
    override fun invoke(upsertor: MongoDBUpsertor) {
        ReceiptAdapter().setCanceledBy(upsertor, newReceiptId)
        ReceiptAdapter().setCanceled(upsertor, true)
        ReceiptAdapter().setCanceledAt(upsertor, Date())
        upsertor.execute()
    }
}
