/*
 * Applies a looked-up stock record to a draft document item: a known amount becomes the item's
 * stock quantity, while a missing stock or a null amount removes the item from the fragment's
 * list.
 */
package com.torratix.ecr.screenWarehouse.warehouseDocument.inventory

import com.torratix.ecrmodel.entity.stock.StockEntity
import com.torratix.ecrmodel.entity.warehousedocumentitem.WarehouseDocumentItemEntity

internal class DraftQuantityUpdater(
    private val item: WarehouseDocumentItemEntity,
    private val fragment: InventoryDialogFragment,
) : (StockEntity?) -> Unit {

    override fun invoke(stock: StockEntity?) {
        val amount = stock?.amount
        if (amount != null) {
            item.stockQuantity = amount
        } else {
            fragment.listWarehouseDocumentItems.remove(item)
        }
    }
}
