/*
 * Creates one cash withdrawal payment journal entry inside a database transaction. A fresh
 * EntityId keys a PaymentJournalEntryAdapter, and CashWithdrawUpsertor writes the entry's fields
 * through the adapter's upsertor.
 */
package com.torratix.ecrmodel.reports

import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.entity.journalentry.PaymentJournalEntryAdapter
import com.torratix.ecrmodel.storage.MongoDBTransaction

import java.math.BigDecimal

class CashWithdrawTransactionAction(
        private val amount: BigDecimal,
        private val account: String,
        private val provider: ReportProvider,
        private val baseCurrency: String,
        private val training: Boolean?
) : (MongoDBTransaction) -> Unit {
    override fun invoke(transaction: MongoDBTransaction) {
        // Each invoke builds its own EntityId, which is shared by the adapter and withUpsertor.
        val entryId = EntityId()
        val adapter = PaymentJournalEntryAdapter(transaction, entryId)
        adapter.withUpsertor(transaction, entryId, CashWithdrawUpsertor(adapter, amount, account, provider, baseCurrency, training))
    }
}
