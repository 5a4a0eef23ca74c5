/*
 * Sets the receipt's fiscalized flag on the upsertor to the given value, then executes the upsert.
 */
package com.torratix.ecrmodel.entity.receipt

import com.torratix.ecrmodel.storage.MongoDBUpsertor

internal class SetFiscalizedUpsertorCallback(
    private val fiscalized: Boolean
) : (MongoDBUpsertor) -> Unit {

    override fun invoke(upsertor: MongoDBUpsertor) {
        ReceiptAdapter().setFiscalized(upsertor, fiscalized)
        upsertor.execute()
    }
}
