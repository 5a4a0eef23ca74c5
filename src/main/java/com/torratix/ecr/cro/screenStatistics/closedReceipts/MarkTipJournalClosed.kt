/*
 * Upsertor block that sets the journal entry's closed flag, stamps its closing time with the
 * current clock, and only then executes the upsert.
 */
package com.torratix.ecr.cro.screenStatistics.closedReceipts

import com.torratix.ecrmodel.entity.journalentry.JournalEntryAdapter
import com.torratix.ecrmodel.storage.MongoDBUpsertor

import java.util.Date

internal val MarkTipJournalClosed: MongoDBUpsertor.() -> Unit = {
    JournalEntryAdapter().setClosed(this, true)
    JournalEntryAdapter().setClosedAt(this, Date())
    execute()
}
