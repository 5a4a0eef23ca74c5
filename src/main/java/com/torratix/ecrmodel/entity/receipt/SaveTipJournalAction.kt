/*
 * Saves a tip journal entry through the given upsertor, calling MongoDBManager.awaitNoReaders
 * first and then executing the write.
 */
package com.torratix.ecrmodel.entity.receipt

import com.torratix.ecrmodel.entity.journalentry.JournalEntryAdapter
import com.torratix.ecrmodel.entity.journalentry.TipJournalEntryEntity
import com.torratix.ecrmodel.storage.MongoDBManager
import com.torratix.ecrmodel.storage.MongoDBUpsertor

internal class SaveTipJournalAction(private val tipJournalEntryEntity: TipJournalEntryEntity) : (MongoDBUpsertor) -> Unit {
    override fun invoke(upsertor: MongoDBUpsertor) {
        MongoDBManager.awaitNoReaders()
        JournalEntryAdapter().save(upsertor, tipJournalEntryEntity)
        upsertor.execute()
    }
}
