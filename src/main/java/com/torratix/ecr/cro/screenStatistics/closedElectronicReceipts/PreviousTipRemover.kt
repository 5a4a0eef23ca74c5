/*
 * Marks a previous tip journal entry as removed. The write goes through the MongoDB transaction
 * this object is invoked with, not a transaction of its own.
 */
package com.torratix.ecr.cro.screenStatistics.closedElectronicReceipts

import com.torratix.ecrmodel.entity.journalentry.JournalEntryAdapter
import com.torratix.ecrmodel.entity.journalentry.JournalEntryEntity
import com.torratix.ecrmodel.storage.MongoDBTransaction

/**
 * Lambda-based remover for the previous tip journal entry.
 */
internal class PreviousTipRemover(
    private val previousTip: JournalEntryEntity
) : (MongoDBTransaction) -> Unit {
    override fun invoke(transaction: MongoDBTransaction) {
        // An entry without an _id is skipped, and nothing is written.
        previousTip._id?.let { journalId ->
            JournalEntryAdapter().withUpsertor(
                transaction = transaction,
                _id = journalId
            ) { upsertor ->
                JournalEntryAdapter().setRemoved(upsertor, true)
                // Applies the removed flag set just above to the stored entry.
                upsertor.execute()
            }
        }
    }
}
