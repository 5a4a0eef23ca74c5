/*
 * Marks an existing tip journal entry as closed and stamps it with the current time. Both changes
 * are written through the MongoDB transaction this object is invoked with.
 */
package com.torratix.ecr.cro.screenStatistics.closedElectronicReceipts

import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.entity.journalentry.JournalEntryAdapter
import com.torratix.ecrmodel.storage.MongoDBTransaction
import java.util.Date

/**
 * Lambda-based operation that marks a tip journal entry as closed.
 */
internal class TipJournalCloser(
    private val currentTipJournalId: EntityId
) : (MongoDBTransaction) -> Unit {
    override fun invoke(transaction: MongoDBTransaction) {
        JournalEntryAdapter().withUpsertor(
            transaction = transaction,
            _id = currentTipJournalId
        ) { upsertor ->
            JournalEntryAdapter().setClosed(upsertor, true)
            // closedAt takes the device time when the transaction block runs, not when the closer
            // was created.
            JournalEntryAdapter().setClosedAt(upsertor, Date())
            upsertor.execute()
        }
    }
}
