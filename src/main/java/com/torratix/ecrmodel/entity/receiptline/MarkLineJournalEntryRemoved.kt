/*
 * As an upsertor body, sets the removed flag on a receipt line's journal entry and applies it
 * immediately.
 */
package com.torratix.ecrmodel.entity.receiptline

import com.torratix.ecrmodel.entity.journalentry.JournalEntryAdapter
import com.torratix.ecrmodel.storage.MongoDBUpsertor

internal class MarkLineJournalEntryRemoved: Function1<MongoDBUpsertor, Unit> {
    override fun invoke(upsertor: MongoDBUpsertor) {
        // Marks entries as removed rather than deleting them, then applies the change.
        JournalEntryAdapter().setRemoved(upsertor, true)
        upsertor.execute()
    }
}
