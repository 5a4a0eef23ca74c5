/*
 * Deletes a journal entry inside a storage transaction, then registers a callback that reports the
 * transaction's outcome back on the caller's looper.
 */
package com.torratix.ecrmodel.entity.receipt

import android.os.Looper
import com.torratix.ecrmodel.entity.journalentry.JournalEntryAdapter
import com.torratix.ecrmodel.entity.journalentry.JournalEntryEntity
import com.torratix.ecrmodel.storage.MongoDBTransaction

internal class DeleteJournalTransactionAction (
    private val journal: JournalEntryEntity,
    private val origLooper: Looper,
    private val completion: ((Boolean) -> Unit)?
): (MongoDBTransaction) -> Unit {

    override fun invoke(transaction: MongoDBTransaction) {

        // An entry without an id deletes nothing, but the completion callback is still registered
        // below.
        journal._id?.let { deletableId ->
            JournalEntryAdapter().delete(deletableId)
        }

        transaction.onComplete(DeleteJournalCompletionCallback(origLooper, completion))
    }
}
