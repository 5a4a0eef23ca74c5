/*
 * Marks a receipt as cancelled by the given new receipt: it stores the link, the cancelled flag
 * and the time of invoke on the upsertor, then executes it.
 */
package com.torratix.ecrmodel.entity.receipt

import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.storage.MongoDBUpsertor

import java.util.Date

internal class CancelReceiptUpsertor(private val newReceiptId: EntityId) : (MongoDBUpsertor) -> Unit {
    override fun invoke(upsertor: MongoDBUpsertor) {
        ReceiptAdapter().setCanceledBy(upsertor, newReceiptId)
        ReceiptAdapter().setCanceled(upsertor, true)
        ReceiptAdapter().setCanceledAt(upsertor, Date())

        upsertor.execute()
    }

}
