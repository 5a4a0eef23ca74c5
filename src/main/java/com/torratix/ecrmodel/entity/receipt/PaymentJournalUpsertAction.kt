/*
 * Fills a payment journal entry that mirrors the given payment, with its amounts negated, attaches
 * it to the new receipt, and executes the upsert.
 */
package com.torratix.ecrmodel.entity.receipt

import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.entity.journalentry.JournalEntryType
import com.torratix.ecrmodel.entity.journalentry.PaymentJournalEntryAdapter
import com.torratix.ecrmodel.entity.journalentry.PaymentJournalEntryEntity
import com.torratix.ecrmodel.storage.MongoDBUpsertor

internal class PaymentJournalUpsertAction(
    private val paymentJournalEntryAdapter: PaymentJournalEntryAdapter,
    private val newReceiptId: EntityId,
    private val payment: PaymentJournalEntryEntity
) : (MongoDBUpsertor) -> Unit {
    override fun invoke(upsertor: MongoDBUpsertor) {
        paymentJournalEntryAdapter.setReceiptId(upsertor, newReceiptId)
        paymentJournalEntryAdapter.setAccount(upsertor, payment.account)
        paymentJournalEntryAdapter.setType(upsertor, JournalEntryType.PAYMENT.value)
        // The description is a fixed string and is not copied from the payment.
        paymentJournalEntryAdapter.setDescription(upsertor, "cashReconciliation")
        paymentJournalEntryAdapter.setBaseCurrency(upsertor, payment.baseCurrency)
        // negate flips the sign, so 12.50 becomes -12.50; through the safe call, a null amount
        // stays null.
        paymentJournalEntryAdapter.setRate(upsertor, payment.rate?.negate())
        paymentJournalEntryAdapter.setRateInPaymentCurrency(upsertor, payment.paidInChosenCurrency?.negate())
        paymentJournalEntryAdapter.setPaymentCurrency(upsertor, payment.currencyUsedCode)
        // execute runs after every setter so the write includes all fields set above.
        upsertor.execute()
    }
}
