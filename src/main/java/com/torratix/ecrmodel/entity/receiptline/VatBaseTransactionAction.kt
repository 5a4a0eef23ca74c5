/*
 * Sets the tax base on every VAT journal entry of a receipt. The action is a function of a MongoDB
 * transaction, so it does nothing until it is invoked with one. A null list or an entry without an
 * id is skipped.
 */
package com.torratix.ecrmodel.entity.receiptline

import com.torratix.ecrmodel.entity.journalentry.VATJournalEntryAdapter
import com.torratix.ecrmodel.entity.journalentry.VATJournalEntryEntity
import com.torratix.ecrmodel.entity.receipt.ReceiptEntity
import com.torratix.ecrmodel.storage.MongoDBTransaction
import java.math.BigDecimal

internal class VatBaseTransactionAction(
    private val vatJEEs: List<VATJournalEntryEntity>?,
    private val receipt: ReceiptEntity
) : (MongoDBTransaction) -> Unit {

    override fun invoke(transaction: MongoDBTransaction) {
        vatJEEs?.forEach { vatJEE ->
            if (vatJEE._id != null) {

                val vatJEAdapter = VATJournalEntryAdapter(transaction, vatJEE._id!!)

                vatJEAdapter.withUpsertor(transaction, vatJEE._id!!) { upsertor ->
                    vatJEAdapter.setTaxBase(upsertor, receipt.total.subtract(receipt.vat ?: BigDecimal.ZERO))
                    upsertor.execute()
                }
            }
        }
    }
}
