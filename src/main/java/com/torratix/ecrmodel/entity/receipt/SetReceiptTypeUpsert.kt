/*
 * Writes the receipt type, null included, onto the given upsertor through the receipt adapter, and
 * only then executes the upsertor.
 */
package com.torratix.ecrmodel.entity.receipt

import com.torratix.ecrmodel.storage.MongoDBUpsertor

internal class SetReceiptTypeUpsert (
    private val receiptType: ReceiptEntity.Companion.ReceiptType?
) : (MongoDBUpsertor) -> Unit {
    override fun invoke(upsertor: MongoDBUpsertor) {
        with(ReceiptAdapter()) {
            setReceiptType(upsertor, receiptType)
        }
        upsertor.execute()
    }
}
