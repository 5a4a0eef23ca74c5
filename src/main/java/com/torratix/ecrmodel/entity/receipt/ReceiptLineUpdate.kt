/*
 * Holds new values for a receipt line. When called with the line entity, it passes them to the
 * receipt line provider's updateLine and reports through the stored completion. The line entity
 * arrives only at call time, while every other value is fixed when this object is built.
 */
package com.torratix.ecrmodel.entity.receipt

import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.config.entities.VAT
import com.torratix.ecrmodel.entity.receiptline.ReceiptLineEntity
import com.torratix.ecrmodel.entity.receiptline.ReceiptLineProvider
import java.math.BigDecimal

internal class ReceiptLineUpdate(
    private val provider: ReceiptProvider,
    private val description: String,
    private val quantity: BigDecimal,
    private val rateIncVat: BigDecimal,
    private val vats: List<VAT>,
    private val amountDiscount: BigDecimal,
    private val percentDiscount: BigDecimal,
    private val productId: EntityId,
    private val ingredients: HashMap<EntityId, BigDecimal>,
    private val taxExemptReason: String,
    private val feeName: String,
    private val fee: BigDecimal,
    private val feeId: EntityId,
    private val completion: (Boolean) -> Unit
) : (ReceiptLineEntity) -> Unit {

    /**
     * The receipt line provider is looked up from the receipt provider's model on each call rather
     * than stored.
     */
    override fun invoke(receiptLineEntity: ReceiptLineEntity) {
        // In the call below, the argument after productId is passed as null, and minQuantity is
        // null when the line has no journal entry item.
        val receiptLineProvider: ReceiptLineProvider = provider.model.receiptLineProvider
        // Keeps the line's action, free-product link and minimum quantity; the arguments
        // between feeId and completion are left at their defaults.
        receiptLineProvider.updateLine(
            receiptLineEntity, description, quantity, rateIncVat, vats,
            amountDiscount, percentDiscount, productId, null, ingredients,
            receiptLineEntity.hasAction, receiptLineEntity.freeProductRelatedToId, receiptLineEntity.journalEntryItem?.minQuantity,
            taxExemptReason, feeName, fee, feeId, completion = completion
        )
    }
}
