/*
 * Holds a catalog product and its line settings until a receipt line exists, then, when invoked as
 * a callback with that line, passes everything on to the model's receipt line provider.
 */
package com.torratix.ecrmodel.entity.receipt

import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.entity.catalogItem.ProductCatalogItemEntity
import com.torratix.ecrmodel.entity.receiptline.ReceiptLineEntity
import java.math.BigDecimal

internal class AddProductLineUpdate(
    private val provider: ReceiptProvider,
    private val product: ProductCatalogItemEntity,
    private val quantity: BigDecimal,
    private val amountDiscount: BigDecimal?,
    private val percentDiscount: BigDecimal?,
    private val hasAction: Boolean?,
    private val freeProductRelatedToId: EntityId?,
    private val minQuantity: BigDecimal?,
    private val taxExemptReason: String?,
    private val position: Int,
    private val completion: ((Boolean) -> Unit)
) : (ReceiptLineEntity) -> Unit {
    override fun invoke(receiptLineEntity: ReceiptLineEntity) {
        // All captured values, including the completion, are forwarded unchanged, so any result
        // reporting happens inside updateLine, not here.
        provider.model.receiptLineProvider.updateLine(
            receiptLineEntity, product, quantity,
            amountDiscount, percentDiscount, hasAction,
            freeProductRelatedToId, minQuantity, taxExemptReason, position,
            completion
        )
    }
}
