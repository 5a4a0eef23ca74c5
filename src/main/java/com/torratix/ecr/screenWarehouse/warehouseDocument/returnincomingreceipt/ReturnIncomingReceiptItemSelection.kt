/*
 * Wraps a warehouse document item with a mutable quantity and discount amount, serializable for
 * saved state and ordered as the wrapped items are.
 */
package com.torratix.ecr.screenWarehouse.warehouseDocument.returnincomingreceipt

import com.torratix.ecrmodel.entity.warehousedocumentitem.WarehouseDocumentItemEntity
import java.io.Serializable
import java.math.BigDecimal

class ReturnIncomingReceiptItemSelection(
    val warehouseDocumentItem: WarehouseDocumentItemEntity,
    var selectedQuantity: BigDecimal = warehouseDocumentItem.quantity ?: BigDecimal.ONE,
    var selectedAmountDiscount: BigDecimal = warehouseDocumentItem.discountAmount ?: BigDecimal.ZERO
) : Serializable, Comparable<ReturnIncomingReceiptItemSelection> {
    fun getItemSelectionPrice(): BigDecimal {
        warehouseDocumentItem.quantity?.let {
            // compareTo also treats 0.00 as zero, so such an item prices at zero.
            if (it.compareTo(BigDecimal.ZERO) == 0) return BigDecimal.ZERO
        }
        // E.g. price 2.50, quantity 3, discount 1 gives 8.50.
        return warehouseDocumentItem.grossSellingPrice?.multiply(selectedQuantity)?.add(selectedAmountDiscount) ?: BigDecimal.ZERO
    }

    override fun compareTo(other: ReturnIncomingReceiptItemSelection): Int {
        return this.warehouseDocumentItem.compareTo(other.warehouseDocumentItem)
    }
}
