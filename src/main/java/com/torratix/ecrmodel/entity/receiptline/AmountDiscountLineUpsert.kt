/*
 * Stages one fixed-amount discount journal entry and writes it by calling execute on the given
 * upsertor once every field is set. The entry is tied to its item entry through the master id. The
 * class is a function object over the upsertor, so the caller chooses when it runs.
 */
package com.torratix.ecrmodel.entity.receiptline

import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.entity.journalentry.AmountDiscountJournalEntryAdapter
import com.torratix.ecrmodel.entity.journalentry.JournalEntryType
import com.torratix.ecrmodel.storage.MongoDBUpsertor
import java.math.BigDecimal
import kotlin.jvm.internal.Ref

internal class AmountDiscountLineUpsert(
    private val amountDiscountAdapter: AmountDiscountJournalEntryAdapter,
    private val newNetAmountDiscount: BigDecimal,
    private val itemJEEId: EntityId,
    private val receiptId: EntityId,
    private val newGrossAmountDiscount: BigDecimal?,
    private val vatRate: Ref.ObjectRef<BigDecimal>,
    private val baseCurrency: String?,
    private val receiptLineEntity: ReceiptLineEntity
) : (MongoDBUpsertor) -> Unit {
    override fun invoke(upsertor: MongoDBUpsertor) {
        amountDiscountAdapter.setType(upsertor, JournalEntryType.DISCOUNT.value)
        amountDiscountAdapter.setRate(upsertor, newNetAmountDiscount)
        // The quantity is fixed at one, so the per-unit net discount sits entirely in the rate.
        amountDiscountAdapter.setQuantity(upsertor, 1.toBigDecimal())
        amountDiscountAdapter.setMaster(upsertor, itemJEEId)
        amountDiscountAdapter.setReceiptId(upsertor, receiptId)
        amountDiscountAdapter.setAccount(upsertor, "AmountDiscounts")
        // A null gross discount is stored as zero rather than left unset.
        amountDiscountAdapter.setAmount(upsertor, newGrossAmountDiscount ?: BigDecimal(0))
        // The VAT rate is read from the mutable holder only at invoke time, so a value placed in
        // it after construction is the one written.
        amountDiscountAdapter.setVat(upsertor, vatRate.element)
        amountDiscountAdapter.setBaseCurrency(upsertor, baseCurrency)
        // A line that has not been saved yet has no id, so no receipt line link is written for it.
        if (receiptLineEntity._id != null) {
            amountDiscountAdapter.setReceiptLineId(upsertor, receiptLineEntity._id!!)
        }
        upsertor.execute()
    }
}
