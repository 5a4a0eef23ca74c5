/*
 * Upsert body that writes the takeaway flag onto a receipt and then executes the upsert.
 */
package com.torratix.ecrmodel.entity.receipt

import com.torratix.ecrmodel.storage.MongoDBUpsertor

internal class SetTakeawayUpsertAction(private val takeaway: Boolean) : (MongoDBUpsertor) -> Unit {
    override fun invoke(upsertor: MongoDBUpsertor) {
        ReceiptAdapter().setTakeaway(upsertor, takeaway)
        upsertor.execute()
    }
}
