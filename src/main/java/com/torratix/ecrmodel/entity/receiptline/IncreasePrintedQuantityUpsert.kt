/*
 * Increments the item journal entry's printed order quantity by the given delta through the
 * upsertor, then executes the upsertor.
 */
package com.torratix.ecrmodel.entity.receiptline

import com.torratix.ecrmodel.entity.journalentry.ItemJournalEntryAdapter
import com.torratix.ecrmodel.storage.MongoDBUpsertor
import java.math.BigDecimal

internal class IncreasePrintedQuantityUpsert(
    private val itemAdapter: ItemJournalEntryAdapter,
    private val deltaPrintedQuantity: BigDecimal
): (MongoDBUpsertor) -> Unit {

    override fun invoke(upsertor: MongoDBUpsertor) {
        itemAdapter.incrementPrintedOrderQuantity(upsertor, deltaPrintedQuantity)
        upsertor.execute()
    }
}
