/*
 * Transaction step that closes one tip journal entry. Given that entry's id, it applies
 * MarkTipJournalClosed to it inside the MongoDB transaction it is handed.
 */
package com.torratix.ecr.cro.screenStatistics.closedReceipts

import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.entity.journalentry.JournalEntryAdapter
import com.torratix.ecrmodel.storage.MongoDBTransaction

internal class MarkTipJournalTransaction(private val currentTipJournalId: EntityId) : (MongoDBTransaction) -> Unit {

    override fun invoke(transaction: MongoDBTransaction) {
        JournalEntryAdapter().withUpsertor(transaction, currentTipJournalId, MarkTipJournalClosed)
    }
}
