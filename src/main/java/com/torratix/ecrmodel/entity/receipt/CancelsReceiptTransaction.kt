/*
 * Sets only the cancelled-receipt link on the new receipt inside a transaction, without copying
 * partner data and without registering any completion.
 */
package com.torratix.ecrmodel.entity.receipt

import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.storage.MongoDBTransaction

internal class CancelsReceiptTransaction internal constructor(
    val newReceiptId: EntityId,
    val origReceiptId: EntityId

) : (MongoDBTransaction) -> Unit {
    override fun invoke(transaction: MongoDBTransaction) {
        ReceiptAdapter().withUpsertor(transaction, newReceiptId, CancelsReceiptUpsert(origReceiptId))
    }
}
