/*
 * Writes the takeaway flag onto the upsertor through the receipt adapter, and then executes the
 * upsertor.
 */
package com.torratix.ecrmodel.entity.receipt

import com.torratix.ecrmodel.storage.MongoDBUpsertor

internal class SetTakeawayUpsert(
    private val isTakeaway: Boolean
) : (MongoDBUpsertor) -> Unit {
    override fun invoke(upsertor: MongoDBUpsertor) {
        with(ReceiptAdapter()) {
            setTakeaway(upsertor, isTakeaway)
        }
        upsertor.execute()
    }
}
