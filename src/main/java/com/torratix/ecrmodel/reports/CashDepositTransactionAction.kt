/*
 * Creates one cash deposit payment journal entry inside a database transaction. A fresh EntityId
 * keys a PaymentJournalEntryAdapter, and CashDepositUpsertor fills in that entry's fields through
 * the adapter's upsertor. Every value is fixed at construction and passed on unchanged.
 */
package com.torratix.ecrmodel.reports

import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.entity.journalentry.PaymentJournalEntryAdapter
import com.torratix.ecrmodel.storage.MongoDBTransaction

import java.math.BigDecimal

class CashDepositTransactionAction(
        private val amount: BigDecimal,
        private val account: String,
        private val provider: ReportProvider,
        private val baseCurrency: String,
        private val training: Boolean?,
        private val initialDeposit: Boolean?
) : (MongoDBTransaction) -> Unit {
    override fun invoke(transaction: MongoDBTransaction) {
        // Each invoke builds its own EntityId, which goes to both the adapter and withUpsertor.
        val entryId = EntityId()
        val adapter = PaymentJournalEntryAdapter(transaction, entryId)
        adapter.withUpsertor(transaction, entryId, CashDepositUpsertor(adapter, amount, account, provider, baseCurrency, training, initialDeposit))
    }
}
