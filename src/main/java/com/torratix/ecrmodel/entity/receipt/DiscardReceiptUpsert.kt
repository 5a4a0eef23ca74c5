/*
 * Flags a receipt as discarded, stamps the discard time with the current date, and executes the
 * upsert.
 */
package com.torratix.ecrmodel.entity.receipt

import com.torratix.ecrmodel.storage.MongoDBUpsertor
import java.util.Date

internal object DiscardReceiptUpsert : (MongoDBUpsertor) -> Unit {
    override fun invoke(upsertor: MongoDBUpsertor) {
        ReceiptAdapter().setDiscarded(upsertor, true)
        ReceiptAdapter().setDiscardedAt(upsertor, Date())
        upsertor.execute()
    }
}
