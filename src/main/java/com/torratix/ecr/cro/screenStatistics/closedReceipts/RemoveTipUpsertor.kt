/*
 * Upsertor block that sets the journal entry's removed flag to true and then executes the upsert.
 */
package com.torratix.ecr.cro.screenStatistics.closedReceipts

import com.torratix.ecrmodel.entity.journalentry.JournalEntryAdapter
import com.torratix.ecrmodel.storage.MongoDBUpsertor

internal val RemoveTipUpsertor: MongoDBUpsertor.() -> Unit = {
    JournalEntryAdapter().setRemoved(this, true)
    execute()
}
