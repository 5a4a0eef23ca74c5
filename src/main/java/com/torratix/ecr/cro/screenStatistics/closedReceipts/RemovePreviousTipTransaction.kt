/*
 * Transaction step that marks an earlier tip journal entry as removed. It applies
 * RemoveTipUpsertor to that entry within the transaction it is given.
 */
package com.torratix.ecr.cro.screenStatistics.closedReceipts

import com.torratix.ecrmodel.entity.journalentry.JournalEntryAdapter
import com.torratix.ecrmodel.entity.journalentry.JournalEntryEntity
import com.torratix.ecrmodel.storage.MongoDBTransaction

internal class RemovePreviousTipTransaction(private val previousTip: JournalEntryEntity) : (MongoDBTransaction) -> Unit {

    override fun invoke(transaction: MongoDBTransaction) {
        // An entry whose id is null is skipped, so the transaction is left untouched.
        previousTip._id?.let {
            JournalEntryAdapter().withUpsertor(transaction, it, RemoveTipUpsertor)
        }
    }
}
