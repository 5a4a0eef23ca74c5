/*
 * Handles the outcome of a payment step: an error is logged and reported to the caller, while
 * success starts a ledger transaction that writes the payment and rounding journal entries.
 */
package com.torratix.ecrmodel.entity.receipt

import android.util.Log
import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.entity.journalentry.PaymentJournalEntryEntity
import com.torratix.ecrmodel.entity.journalentry.PaymentRoundingJournalEntryEntity
import kotlin.jvm.internal.Ref

internal class PaymentErrorCallback(
    private val completion: (EntityId?, Error?) -> Unit,
    private val provider: ReceiptProvider,
    private val paymentJournalEntry: Ref.ObjectRef<PaymentJournalEntryEntity?>,
    private val roundingJournalEntry: Ref.ObjectRef<PaymentRoundingJournalEntryEntity?>,
    private val receiptId: EntityId,
    private val paymentJournalEntryId: EntityId
) : (Error?) -> Unit {

    override fun invoke(error: Error?) {
        if (error != null) {
            val errorValue = error
            Log.e("ReceiptProvider", errorValue.message.toString())
            // The id is null on failure, and a null message becomes the text "null" through
            // toString.
            completion(null, Error(errorValue.message.toString()))
        } else {
            // The same entry refs are handed on, so the entries are read when the transaction
            // runs, not when this callback was built.
            provider.model.ledgerSyncService.withTransaction(PaymentTransaction(paymentJournalEntry, roundingJournalEntry, provider, receiptId, completion, paymentJournalEntryId))
        }
    }
}
