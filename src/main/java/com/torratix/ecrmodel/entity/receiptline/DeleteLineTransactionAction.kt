/*
 * Within one transaction, marks the line's item, discount and rounding journal entries as removed,
 * along with each VAT entry. Entries without an id are skipped. It then registers the totals
 * callback ahead of the caller's completion.
 */
package com.torratix.ecrmodel.entity.receiptline

import com.torratix.ecrmodel.entity.journalentry.JournalEntryAdapter
import com.torratix.ecrmodel.storage.MongoDBTransaction

internal class DeleteLineTransactionAction(
    private val receiptLineEntity: ReceiptLineEntity,
    private val provider: ReceiptLineProvider,
    private val completion: (Boolean) -> Unit
) : (MongoDBTransaction) -> Unit {

    override fun invoke(transaction: MongoDBTransaction) {
        // A set merges equal references, so an entry that fills two roles is marked only once.
        setOf(
            receiptLineEntity.journalEntryItem,
            receiptLineEntity.journalEntryAmountDiscount,
            receiptLineEntity.journalEntryPercentDiscount,
            receiptLineEntity.journalEntryRounding
        ).forEach { jee ->
            jee?._id?.let {
                JournalEntryAdapter().withUpsertor(transaction, it, MarkLineJournalEntryRemoved())
            }
        }
        receiptLineEntity.journalEntryVats?.forEach { jee ->
            jee._id?.let {
                JournalEntryAdapter().withUpsertor(transaction, it, MarkVatJournalEntryRemoved())
            }
        }
        transaction.onComplete(DeleteLineTotalsCallback(receiptLineEntity, provider))
        transaction.onComplete(DeleteLineCompletion(completion))
    }
}
