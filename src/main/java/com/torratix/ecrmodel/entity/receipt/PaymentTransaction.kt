/*
 * Writes a payment journal entry and an optional rounding entry in one MongoDB transaction. It
 * then registers PaymentCompleteCallback, which recomputes the receipt and reports the payment id
 * once the transaction finishes. The entries come through shared refs, so the values used are the
 * ones set when the transaction runs.
 */
package com.torratix.ecrmodel.entity.receipt

import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.entity.journalentry.JournalEntryAdapter
import com.torratix.ecrmodel.entity.journalentry.PaymentJournalEntryEntity
import com.torratix.ecrmodel.entity.journalentry.PaymentRoundingJournalEntryEntity
import com.torratix.ecrmodel.storage.MongoDBTransaction
import kotlin.jvm.internal.Ref

internal class PaymentTransaction(
    private val paymentJournalEntry: Ref.ObjectRef<PaymentJournalEntryEntity?>,
    private val roundingJournalEntry: Ref.ObjectRef<PaymentRoundingJournalEntryEntity?>,
    private val provider: ReceiptProvider,
    private val receiptId: EntityId,
    private val completion: (EntityId, Error?) -> Unit,
    private val paymentJournalEntryId: EntityId
) : (MongoDBTransaction) -> Unit {

    override fun invoke(transaction: MongoDBTransaction) {
        // An entry is skipped when its ref holds null or the entry has no id; the save upserts
        // read the ref again later, so it must still be set then.
        paymentJournalEntry.element?._id?.let { paymentId ->
            JournalEntryAdapter().withUpsertor(transaction, paymentId, SavePaymentUpsert(paymentJournalEntry))
        }
        roundingJournalEntry.element?._id?.let { roundingId ->
            JournalEntryAdapter().withUpsertor(transaction, roundingId, SaveRoundingUpsert(roundingJournalEntry))
        }
        // The completion is registered after both writes are queued.
        transaction.onComplete(PaymentCompleteCallback(provider, receiptId, completion, paymentJournalEntryId))
    }
}
