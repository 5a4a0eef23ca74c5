/*
 * Upsert body that writes the given receipt type onto a receipt and then executes the upsert.
 */
package com.torratix.ecrmodel.entity.receipt

import com.torratix.ecrmodel.storage.MongoDBUpsertor

internal class SetReceiptTypeUpsertAction(private val receiptType: ReceiptEntity.Companion.ReceiptType) : (MongoDBUpsertor) -> Unit {
    override fun invoke(upsertor: MongoDBUpsertor) {
        ReceiptAdapter().setReceiptType(upsertor, receiptType)
        upsertor.execute()
    }
}
