/*
 * Archives a batch of journal entries within one transaction, running a separate upsert for each
 * id. It then notifies the caller on the given looper after the transaction completes.
 */
package com.torratix.ecrmodel.entity.receipt

import android.os.Handler
import android.os.Looper
import com.torratix.ecrmodel.ECRError
import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.entity.journalentry.JournalEntryAdapter
import com.torratix.ecrmodel.storage.MongoDBTransaction

internal class BulkArchiveJournalsTransaction(
    private val listEntityId: List<EntityId>,
    private val origLooper: Looper, private val completion: ((ECRError?) -> Unit)
) : (MongoDBTransaction) -> Unit {
    override fun invoke(transaction: MongoDBTransaction) {
        listEntityId.forEach { journalIds ->
            JournalEntryAdapter().withUpsertor(transaction, journalIds) { manager ->
                JournalEntryAdapter().setArchived(manager, true)
                manager.execute()
            }
        }
        transaction.onComplete {
            Handler(origLooper)
                .post {
                    // The completion receives null even for an empty id list, because it is
                    // registered after the loop however many entries were archived.
                    completion(null)
                }
        }
    }
}
