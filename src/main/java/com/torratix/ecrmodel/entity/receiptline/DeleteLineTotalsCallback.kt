/*
 * After a successful line-deletion transaction, backs the line's amounts out of its receipt totals
 * and rebuilds the receipt's VAT base. A failed transaction changes nothing.
 */
package com.torratix.ecrmodel.entity.receiptline

import com.torratix.ecrmodel.entity.journalentry.VATJournalEntryEntity
import java.math.BigDecimal

internal class DeleteLineTotalsCallback(
    private val receiptLineEntity: ReceiptLineEntity,
    private val provider: ReceiptLineProvider
) : (Boolean) -> Unit {
    override fun invoke(success: Boolean) {
        if (!success) return
        val subtotalVat = receiptLineEntity.journalEntryVats?.fold(BigDecimal.ZERO) { acc, jee -> acc + jee.total } ?: BigDecimal.ZERO
        // The item subtotal is the negated item total, minus fee times quantity when a fee exists.
        // Quantity defaults to one, so total 10, fee 1 and quantity 2 give -12.
        val subtotalItem = (receiptLineEntity.journalEntryItem?.total?.negate() ?: BigDecimal.ZERO).let {
            receiptLineEntity.journalEntryItem?.fee?.let { fee -> it - fee.times(receiptLineEntity.quantity ?: BigDecimal.ONE) } ?: it
        }
        // A missing amount or percent discount counts as zero.
        val subtotalDiscount = (receiptLineEntity.journalEntryAmountDiscount?.rate ?: BigDecimal.ZERO).add(receiptLineEntity.journalEntryPercentDiscount?.rate ?: BigDecimal.ZERO).negate()
        val subtotalRounding = receiptLineEntity.journalEntryRounding?.total?.negate() ?: BigDecimal.ZERO
        // Each delta is passed negated relative to the stored amounts.
        provider.model.receiptProvider.addToReceipt(receiptLineEntity.receiptId, subtotalItem, subtotalVat.negate(), subtotalDiscount, subtotalRounding)

        //update receiptVatHeader
        val receipt = provider.model.receiptProvider[receiptLineEntity.receiptId]
        receipt?._id?.let { receiptId ->
            val entities = arrayListOf<VATJournalEntryEntity>()
            provider.get(receiptId, CollectVatJournalEntries(entities))
            provider.updateVatBase(receiptId, entities)
        }
    }
}
