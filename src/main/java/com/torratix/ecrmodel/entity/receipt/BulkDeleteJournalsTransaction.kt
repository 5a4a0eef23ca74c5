/*
 * Deletes archived journal entries inside a storage transaction, then registers
 * BulkDeleteJournalsCompletion, built from the caller's looper and callback, to run when the
 * transaction finishes.
 */
package com.torratix.ecrmodel.entity.receipt

import android.os.Looper
import com.torratix.ecrmodel.entity.journalentry.JournalEntryAdapter
import com.torratix.ecrmodel.storage.MongoDBTransaction

internal class BulkDeleteJournalsTransaction internal constructor(
    val origLooper: Looper,
    val completion: ((Boolean) -> Unit)?

) : (MongoDBTransaction) -> Unit {
    override fun invoke(transaction: MongoDBTransaction) {
        JournalEntryAdapter().bulkDeleteArchivedJournals()
        transaction.onComplete(BulkDeleteJournalsCompletion(origLooper, completion))
    }
}
