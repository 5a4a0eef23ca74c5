/*
 * Marks a receipt as discarded, stamps the current time, and executes the upsert.
 */
package com.torratix.ecrmodel.entity.receipt

import com.torratix.ecrmodel.storage.MongoDBUpsertor
import java.util.Date

/**
 * It holds no state, so one shared instance serves every discard.
 */
internal object DiscardReceiptUpsertAction : (MongoDBUpsertor) -> Unit {

    override fun invoke(upsertor: MongoDBUpsertor) {
        ReceiptAdapter().setDiscarded(upsertor, true)
        ReceiptAdapter().setDiscardedAt(upsertor, Date())

        upsertor.execute()
    }
}
