/*
 * Writes the softposMeta map onto a receipt through the upsertor, then executes the upsert.
 */
package com.torratix.ecrmodel.entity.receipt

import com.torratix.ecrmodel.storage.MongoDBUpsertor

internal class SoftPosMetaUpsert internal constructor(val softposMeta: Map<String, Any>) : (MongoDBUpsertor) -> Unit {
    override fun invoke(upsertor: MongoDBUpsertor) {
        ReceiptAdapter().setSoftPosMeta(upsertor, softposMeta)
        upsertor.execute()
    }
}
