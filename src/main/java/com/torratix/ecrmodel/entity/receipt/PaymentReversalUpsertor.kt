/*
 * Fills a payment journal entry upsertor with a counter-entry for an existing payment and then
 * executes it. The entry is attached to the new receipt and copies the payment's account, base
 * currency and payment currency. It is typed as a payment, described as "cashReconciliation" and
 * carries negated amounts.
 */
package com.torratix.ecrmodel.entity.receipt

import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.entity.journalentry.JournalEntryType
import com.torratix.ecrmodel.entity.journalentry.PaymentJournalEntryAdapter
import com.torratix.ecrmodel.entity.journalentry.PaymentJournalEntryEntity
import com.torratix.ecrmodel.storage.MongoDBUpsertor

internal class PaymentReversalUpsertor(
    private val paymentJournalEntryAdapter: PaymentJournalEntryAdapter,
    private val newReceiptId: EntityId,
    private val payment: PaymentJournalEntryEntity
) : Function1<MongoDBUpsertor, Unit> {

    override fun invoke(paymentJournalEntryUpsertor: MongoDBUpsertor) {
        paymentJournalEntryAdapter.setReceiptId(paymentJournalEntryUpsertor, newReceiptId)
        paymentJournalEntryAdapter.setAccount(paymentJournalEntryUpsertor, payment.account)
        paymentJournalEntryAdapter.setType(paymentJournalEntryUpsertor, JournalEntryType.PAYMENT.value)
        paymentJournalEntryAdapter.setDescription(
            paymentJournalEntryUpsertor,
            "cashReconciliation"
        )
        paymentJournalEntryAdapter.setBaseCurrency(paymentJournalEntryUpsertor, payment.baseCurrency)
        // Amounts are sign-flipped with negate(), so a rate of 12.50 is written as -12.50. The ?.
        // call leaves a null value null rather than throwing.
        paymentJournalEntryAdapter.setRate(paymentJournalEntryUpsertor, payment.rate?.negate())
        paymentJournalEntryAdapter.setRateInPaymentCurrency(
            paymentJournalEntryUpsertor,
            payment.paidInChosenCurrency?.negate()
        )
        paymentJournalEntryAdapter.setPaymentCurrency(
            paymentJournalEntryUpsertor,
            payment.currencyUsedCode
        )
        // execute is called last, after every field has been set on the upsertor.
        paymentJournalEntryUpsertor.execute()
    }
}
