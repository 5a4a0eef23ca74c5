/*
 * Saves a payment rounding journal entry through the given upsertor and then executes it, after
 * waiting until no reads are running.
 */
package com.torratix.ecrmodel.entity.receipt

import com.torratix.ecrmodel.entity.journalentry.JournalEntryAdapter
import com.torratix.ecrmodel.entity.journalentry.PaymentRoundingJournalEntryEntity
import com.torratix.ecrmodel.storage.MongoDBManager
import com.torratix.ecrmodel.storage.MongoDBUpsertor
import kotlin.jvm.internal.Ref

internal class SaveRoundingUpsert(
    private val roundingJournalEntry: Ref.ObjectRef<PaymentRoundingJournalEntryEntity?>
) : (MongoDBUpsertor) -> Unit {

    override fun invoke(roundingUpsertor: MongoDBUpsertor) {
        // Wait until no reads are running before writing.
        MongoDBManager.awaitNoReaders()
        // The ref must still hold an entry here; !! throws otherwise.
        JournalEntryAdapter().save(roundingUpsertor, roundingJournalEntry.element!!)
        // Executes only after the entry has been saved into the upsertor.
        roundingUpsertor.execute()
    }
}
