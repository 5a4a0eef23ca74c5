/*
 * Sets a receipt's takeaway flag to the given value and executes the upsert.
 */
package com.torratix.ecrmodel.entity.receipt

import com.torratix.ecrmodel.storage.MongoDBUpsertor

internal class TakeawayUpsert internal constructor(val takeaway: Boolean) : (MongoDBUpsertor) -> Unit {
    override fun invoke(upsertor: MongoDBUpsertor) {
        ReceiptAdapter().setTakeaway(upsertor, takeaway)
        upsertor.execute()
    }
}
