/*
 * Writes a reversing payment journal entry inside a MongoDB transaction. It creates a new journal
 * entry id, builds an adapter for that entry and hands a PaymentReversalUpsertor to withUpsertor
 * to set its fields.
 */
package com.torratix.ecrmodel.entity.receipt

import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.entity.journalentry.PaymentJournalEntryAdapter
import com.torratix.ecrmodel.entity.journalentry.PaymentJournalEntryEntity
import com.torratix.ecrmodel.storage.MongoDBTransaction

internal class PaymentReversal(
    private val newReceiptId: EntityId,
    private val payment: PaymentJournalEntryEntity
) : Function1<MongoDBTransaction, Unit> {

    override fun invoke(transaction: MongoDBTransaction) {
        // The same new id goes to both the adapter and withUpsertor, so the fields are written to
        // the entry this adapter was built for.
        val newPaymentJournalId = EntityId()
        val paymentJournalEntryAdapter = PaymentJournalEntryAdapter(
            transaction,
            newPaymentJournalId
        )

        paymentJournalEntryAdapter.withUpsertor(
            transaction,
            newPaymentJournalId,
            PaymentReversalUpsertor(paymentJournalEntryAdapter, newReceiptId, payment)
        )
    }
}
