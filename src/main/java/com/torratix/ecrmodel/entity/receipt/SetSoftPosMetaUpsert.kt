/*
 * Writes the SoftPOS metadata map, null included, onto the upsertor through a new receipt adapter,
 * then executes the upsertor.
 */
package com.torratix.ecrmodel.entity.receipt

import com.torratix.ecrmodel.storage.MongoDBUpsertor

internal class SetSoftPosMetaUpsert (
    private val softposMeta: Map<String, Any>?
) : (MongoDBUpsertor) -> Unit {
    override fun invoke(upsertor: MongoDBUpsertor) {
        ReceiptAdapter().setSoftPosMeta(upsertor, softposMeta)
        upsertor.execute()
    }
}
