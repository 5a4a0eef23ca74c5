/*
 * Adds a delta to an item journal entry's printed order quantity inside a transaction, handing the
 * write to IncreasePrintedQuantityUpsert. With a null item id, nothing is written.
 */
package com.torratix.ecrmodel.entity.receiptline

import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.entity.journalentry.ItemJournalEntryAdapter
import com.torratix.ecrmodel.storage.MongoDBTransaction
import java.math.BigDecimal

internal class IncreasePrintedQuantityAction(
    private val itemJEEId: EntityId?,
    private val deltaPrintedQuantity: BigDecimal
): (MongoDBTransaction) -> Unit {

    override fun invoke(transaction: MongoDBTransaction) {
        itemJEEId?.let {
            val itemAdapter = ItemJournalEntryAdapter(transaction, it)
            itemAdapter.withUpsertor(transaction, it,
                IncreasePrintedQuantityUpsert(itemAdapter, deltaPrintedQuantity)
            )
        }
    }
}
