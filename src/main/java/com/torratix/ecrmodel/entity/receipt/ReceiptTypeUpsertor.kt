/*
 * Writes the given receipt type onto a receipt through the upsertor and then executes it; the type
 * is its only state.
 */
package com.torratix.ecrmodel.entity.receipt

import com.torratix.ecrmodel.storage.MongoDBUpsertor

internal class ReceiptTypeUpsertor(
    private val receiptType: ReceiptEntity.Companion.ReceiptType
) : Function1<MongoDBUpsertor, Unit> {

    override fun invoke(upsertor: MongoDBUpsertor) {
        ReceiptAdapter().setReceiptType(upsertor, receiptType)
        upsertor.execute()
    }
}
