/*
 * Models one receipt line as a mutable, serializable entity linked to its receipt, holding unit
 * prices, quantity and the journal entries booked for it, and derives the line's total discount
 * from those entries.
 */
package com.torratix.ecrmodel.entity.receiptline

import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.entity.Entity
import com.torratix.ecrmodel.entity.journalentry.AmountDiscountJournalEntryEntity
import com.torratix.ecrmodel.entity.journalentry.ItemJournalEntryEntity
import com.torratix.ecrmodel.entity.journalentry.PercentDiscountJournalEntryEntity
import com.torratix.ecrmodel.entity.journalentry.RoundingJournalEntryEntity
import com.torratix.ecrmodel.entity.journalentry.VATJournalEntryEntity

import java.io.Serializable
import java.math.BigDecimal

/**
 * Only receiptId is required; the discount getter treats a missing quantity or gross unit price as
 * zero.
 */
data class ReceiptLineEntity(
    var receiptId: EntityId,
    override var _id: EntityId? = null,
    var description: String? = null,
    var quantity: BigDecimal? = null,
    var netUnitPrice: BigDecimal? = null,
    var grossUnitPrice: BigDecimal? = null,
    var unitVat: BigDecimal? = null,
    var price: BigDecimal? = null,
    var journalEntryItem: ItemJournalEntryEntity? = null,
    var journalEntryVats: List<VATJournalEntryEntity>? = null,
    var journalEntryAmountDiscount: AmountDiscountJournalEntryEntity? = null,
    var journalEntryPercentDiscount: PercentDiscountJournalEntryEntity? = null,
    var journalEntryRounding: RoundingJournalEntryEntity? = null,
    var originalReceiptLineReference: EntityId? = null,
    var weightProductDecimalCount: Int? = 99,
    var hasAction: Boolean? = null,
    var freeProductRelatedToId: EntityId? = null,
    var minQuantity: BigDecimal? = null,
    var taxExemptReason: String? = null,
    var productClassification: String? = null,
    var productCode: String? = null

) : Entity(), Serializable
{
    val totalDiscounts: BigDecimal
        get() {
            // A zero amount discount falls back to the percent discount; otherwise the amount discount is used
            val sumOfAllDiscounts: BigDecimal? =
                if (journalEntryAmountDiscount?.grossAmount?.compareTo(BigDecimal.ZERO) == 0)
                    // Reached only when an amount discount entry exists with a zero gross amount;
                    // if that entry or its gross amount is null, the negate branch yields null,
                    // which ends as zero. The rate is tested, but the percentage is what gets
                    // multiplied.
                    if (journalEntryPercentDiscount?.rate?.compareTo(BigDecimal.ZERO) == 0)
                        BigDecimal.ZERO
                    else
                        journalEntryPercentDiscount?.percentage?.abs()?.multiply(grossUnitPrice ?: BigDecimal.ZERO)
                            ?.multiply(quantity ?: BigDecimal.ZERO)
                else
                    journalEntryAmountDiscount?.grossAmount?.negate()
            // Example: a gross amount of -3.455 negates to 3.455 and rounds to 3.46; a percentage
            // of 0.1 with gross unit price 12.345 and quantity 2 gives 2.469, which rounds to
            // 2.47.
            return sumOfAllDiscounts?.setScale(2, BigDecimal.ROUND_HALF_UP) ?: BigDecimal.ZERO
        }
}
