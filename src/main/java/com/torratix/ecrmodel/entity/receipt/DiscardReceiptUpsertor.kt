/*
 * A stateless upsertor that flags a receipt as discarded, stamps the time of invoke, and executes
 * the upsertor.
 */
package com.torratix.ecrmodel.entity.receipt

import com.torratix.ecrmodel.storage.MongoDBUpsertor

import java.util.Date

internal object DiscardReceiptUpsertor : (MongoDBUpsertor) -> Unit {
    override fun invoke(upsertor: MongoDBUpsertor) {
        // Mark the receipt as discarded
        ReceiptAdapter().setDiscarded(upsertor, true)
        ReceiptAdapter().setDiscardedAt(upsertor, Date())

        upsertor.execute()
    }
}
