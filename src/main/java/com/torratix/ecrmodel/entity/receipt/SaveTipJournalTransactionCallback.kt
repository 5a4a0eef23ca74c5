/*
 * Runs inside a MongoDB transaction: it upserts a tip journal entry, marks the receipt as having a
 * tip, and reports the journal entry's id once the transaction completes. If the journal entry has
 * no id, nothing is written and the completion is never called.
 */
package com.torratix.ecrmodel.entity.receipt

import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.entity.journalentry.JournalEntryAdapter
import com.torratix.ecrmodel.entity.journalentry.TipJournalEntryEntity
import com.torratix.ecrmodel.storage.MongoDBTransaction

internal class SaveTipJournalTransactionCallback(
    private val tipJournalEntryEntity: TipJournalEntryEntity,
    private val receiptEntity: ReceiptEntity,
    private val completion: (EntityId) -> Unit
) : (MongoDBTransaction) -> Unit {

    override fun invoke(transaction: MongoDBTransaction) {
        tipJournalEntryEntity._id?.let { jeId ->
            val receipt = receiptEntity
            val jeEntity = tipJournalEntryEntity
            val done = completion
            JournalEntryAdapter().withUpsertor(transaction, jeId, SaveTipJournalAction(jeEntity))
            // A receipt without an id still gets the journal entry, but its tip flag is not set.
            receipt._id?.let { rid ->
                ReceiptAdapter().withUpsertor(transaction, rid, SetHasTipAction)
            }
            // Completion is registered after both upserts are requested and receives jeId whatever
            // the commit result.
            transaction.onComplete(TipJournalSavedCallback(done, jeId))
        }
    }
}
