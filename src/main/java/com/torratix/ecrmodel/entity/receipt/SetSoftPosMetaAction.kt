/*
 * Stores SoftPOS metadata, which may be null, on the receipt with ID _id inside a transaction.
 * SetSoftPosMetaUpsert writes it through the adapter's upsertor, and SetSoftPosMetaCompletion
 * reports to the caller when the transaction completes.
 */
package com.torratix.ecrmodel.entity.receipt

import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.storage.MongoDBTransaction
import com.torratix.ecrmodel.user.SoftPosError

internal class SetSoftPosMetaAction (
    private val _id: EntityId, private val softposMeta: Map<String, Any>?,
    private val completion: ((SoftPosError?) -> Unit)?
) : (MongoDBTransaction) -> Unit {
    override fun invoke(transaction: MongoDBTransaction) {
        with(ReceiptAdapter()) {
            withUpsertor(transaction, _id, SetSoftPosMetaUpsert(softposMeta))
        }
        transaction.onComplete(SetSoftPosMetaCompletion(completion))
    }
}
