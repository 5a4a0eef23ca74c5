/*
 * Stages one percentage discount journal entry linked to its item entry through the master id,
 * then writes it with the upsertor's execute. The net discount goes in the rate, the percentage
 * goes in its own field, and the quantity is fixed at one.
 */
package com.torratix.ecrmodel.entity.receiptline

import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.entity.journalentry.JournalEntryType
import com.torratix.ecrmodel.entity.journalentry.PercentageDiscountJournalEntryAdapter
import com.torratix.ecrmodel.storage.MongoDBUpsertor
import java.math.BigDecimal
import kotlin.jvm.internal.Ref

internal class PercentDiscountLineUpsert(
    private val percentDiscountAdapter: PercentageDiscountJournalEntryAdapter,
    private val newNetPercentDiscount: BigDecimal,
    private val itemJEEId: EntityId,
    private val receiptId: EntityId,
    private val newPercentDiscount: Ref.ObjectRef<BigDecimal>,
    private val baseCurrency: String?,
    private val receiptLineEntity: ReceiptLineEntity
) : (MongoDBUpsertor) -> Unit {
    override fun invoke(upsertor: MongoDBUpsertor) {
        percentDiscountAdapter.setType(upsertor, JournalEntryType.DISCOUNT.value)
        percentDiscountAdapter.setRate(upsertor, newNetPercentDiscount)

        percentDiscountAdapter.setQuantity(upsertor, 1.toBigDecimal())
        percentDiscountAdapter.setMaster(upsertor, itemJEEId)
        percentDiscountAdapter.setReceiptId(upsertor, receiptId)
        // The percentage is read from the mutable holder at invoke time, so the latest value
        // placed there is written; a null held value becomes zero.
        percentDiscountAdapter.setPercentage(upsertor, newPercentDiscount.element ?: BigDecimal(0))
        percentDiscountAdapter.setAccount(upsertor, "PercentDiscounts")
        percentDiscountAdapter.setBaseCurrency(upsertor, baseCurrency)
        // Unsaved lines lack an id, so the receipt line link is skipped.
        if (receiptLineEntity._id != null) {
            percentDiscountAdapter.setReceiptLineId(upsertor, receiptLineEntity._id!!)
        }
        upsertor.execute()
    }
}
