/*
 * Sets an item journal entry's product classification inside a transaction through
 * ClassificationUpsert. It then registers the caller's completion to receive the transaction's
 * success flag.
 */
package com.torratix.ecrmodel.entity.receiptline

import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.entity.journalentry.ItemJournalEntryAdapter
import com.torratix.ecrmodel.storage.MongoDBTransaction

internal class UpdateClassificationTransaction(
    private val itemJEEId: EntityId,
    private val productClassification: String?,
    private val completion: (Boolean) -> Unit
) : (MongoDBTransaction) -> Unit {

    override fun invoke(transaction: MongoDBTransaction) {
        val itemAdapter = ItemJournalEntryAdapter(transaction, itemJEEId)
        itemAdapter.withUpsertor(transaction, itemJEEId, ClassificationUpsert(itemAdapter, productClassification))
        transaction.onComplete(ClassificationCompletion(completion))
    }
}
