/*
 * Marks a receipt as takeaway or not inside a transaction by handing SetTakeawayUpsert to the
 * adapter's upsertor. It registers no completion callback, so the caller gets no result back.
 */
package com.torratix.ecrmodel.entity.receipt

import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.storage.MongoDBTransaction

internal class SetTakeawayToReceiptAction(
    private val receiptId: EntityId,
    private val isTakeaway: Boolean
) : (MongoDBTransaction) -> Unit {
    override fun invoke(transaction: MongoDBTransaction) {
        with(ReceiptAdapter()) {
            withUpsertor(transaction, receiptId, SetTakeawayUpsert(isTakeaway))
        }
    }
}
