/*
 * Writes one payment journal entry for the new receipt inside the given transaction, under a
 * freshly generated id.
 */
package com.torratix.ecrmodel.entity.receipt

import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.entity.journalentry.PaymentJournalEntryAdapter
import com.torratix.ecrmodel.entity.journalentry.PaymentJournalEntryEntity
import com.torratix.ecrmodel.storage.MongoDBTransaction

internal class PaymentJournalTransactionAction(
    private val newReceiptId: EntityId,
    private val payment: PaymentJournalEntryEntity
) : (MongoDBTransaction) -> Unit {
    override fun invoke(transaction: MongoDBTransaction) {
        // Each invocation makes a new id, so running this action twice creates two entries instead
        // of updating one.
        val newPaymentId = EntityId()
        val paymentJournalEntryAdapter = PaymentJournalEntryAdapter(transaction, newPaymentId)
        // The same adapter instance is used for the setters and the upsert, so both target
        // newPaymentId.
        val upsertAction = PaymentJournalUpsertAction(paymentJournalEntryAdapter, newReceiptId, payment)
        paymentJournalEntryAdapter.withUpsertor(transaction, newPaymentId, upsertAction)
    }
}
