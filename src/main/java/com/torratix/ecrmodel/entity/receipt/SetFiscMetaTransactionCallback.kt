/*
 * Transaction step that merges new fiscal metadata into a receipt and then registers a completion
 * that reports no error.
 */
package com.torratix.ecrmodel.entity.receipt

import com.torratix.ecrmodel.ECRError
import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.storage.MongoDBTransaction

internal class SetFiscMetaTransactionCallback(
    private val id: EntityId,
    private val provider: ReceiptProvider,
    private val newFiscMeta: Map<String, Any?>,
    private val completion: ((ECRError?) -> Unit)?
) : (MongoDBTransaction) -> Unit {

    override fun invoke(transaction: MongoDBTransaction) {
        ReceiptAdapter().withUpsertor(
            transaction, id,
            SetFiscMetaUpsertorCallback(provider, id, newFiscMeta)
        )
        // The completion ignores the done flag, so callers receive null even when the transaction
        // does not succeed.
        transaction.onComplete(SetFiscMetaCompletionCallback(completion))
    }
}
