package com.torratix.ecrmodel.entity.receipt

import com.torratix.ecrmodel.storage.MongoDBUpsertor

/**
 * Stateless, so one shared instance flags any bound receipt as discarded.
 */
internal object DiscardReceiptUpsertAction : (MongoDBUpsertor) -> Unit {
    override fun invoke(upsertor: MongoDBUpsertor) {
        ReceiptAdapter().setDiscarded(upsertor, true)
        upsertor.execute()
    }
}
