/*
 * Writes a product classification onto an item journal entry through the given upsertor, then
 * executes that upsertor. The classification may be null.
 */
package com.torratix.ecrmodel.entity.receiptline

import com.torratix.ecrmodel.entity.journalentry.ItemJournalEntryAdapter
import com.torratix.ecrmodel.storage.MongoDBUpsertor

internal class ClassificationUpsert(
    private val itemAdapter: ItemJournalEntryAdapter,
    private val productClassification: String?
): (MongoDBUpsertor) -> Unit {

    override fun invoke(upsertor: MongoDBUpsertor) {
        itemAdapter.setProductClassification(upsertor, productClassification)
        upsertor.execute()
    }
}
