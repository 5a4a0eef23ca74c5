/*
 * Transaction step that opens a receipt upsertor for receiptId and delegates storing the advance
 * number to SetManualAdvanceNumberUpsertorCallback; it registers no completion.
 */
package com.torratix.ecrmodel.entity.receipt

import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.storage.MongoDBTransaction

internal class SetManualAdvanceNumberTransactionCallback(
    private val receiptId: EntityId,
    private val advanceNumber: String
) : (MongoDBTransaction) -> Unit {

    override fun invoke(transaction: MongoDBTransaction) {
        ReceiptAdapter().withUpsertor(
            transaction, receiptId,
            SetManualAdvanceNumberUpsertorCallback(advanceNumber)
        )
    }
}
