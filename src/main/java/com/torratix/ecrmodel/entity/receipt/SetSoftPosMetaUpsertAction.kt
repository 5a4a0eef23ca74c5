/*
 * Upsert body that stores the given softpos metadata map on a receipt and then executes the write.
 */
package com.torratix.ecrmodel.entity.receipt

import com.torratix.ecrmodel.storage.MongoDBUpsertor

internal class SetSoftPosMetaUpsertAction(private val softposMeta: Map<String, Any>) : (MongoDBUpsertor) -> Unit {
    override fun invoke(upsertor: MongoDBUpsertor) {
        ReceiptAdapter().setSoftPosMeta(upsertor, softposMeta)
        upsertor.execute()
    }
}
