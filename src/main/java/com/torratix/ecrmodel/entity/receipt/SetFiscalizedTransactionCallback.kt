/*
 * Transaction step that opens a receipt upsertor for id and delegates writing the fiscalized flag
 * to SetFiscalizedUpsertorCallback; it attaches no completion.
 */
package com.torratix.ecrmodel.entity.receipt

import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.storage.MongoDBTransaction

internal class SetFiscalizedTransactionCallback(
    private val id: EntityId,
    private val fiscalized: Boolean
) : (MongoDBTransaction) -> Unit {

    override fun invoke(transaction: MongoDBTransaction) {
        ReceiptAdapter().withUpsertor(
            transaction, id,
            SetFiscalizedUpsertorCallback(fiscalized)
        )
    }
}
