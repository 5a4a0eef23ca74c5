/*
 * The calculation runs in whatever context calls run, and only the assignment to the item is
 * posted to the main dispatcher through the fragment's lifecycle scope.
 */
package com.torratix.ecr.screenWarehouse.warehouseDocument.inventory

import androidx.lifecycle.lifecycleScope
import com.torratix.ecr.screenWarehouse.warehouse.WarehouseItemsStockRangeHelper
import com.torratix.ecrmodel.entity.catalogItem.ProductCatalogItemEntity
import com.torratix.ecrmodel.entity.warehousedocumentitem.WarehouseDocumentItemEntity
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Computes the stock quantity of [product] between [from] and [to] and applies it
 * to [item] on the main thread.
 */
internal class SetDraftQuantityInRange(
    private val product: ProductCatalogItemEntity?,
    private val fragment: InventoryDialogFragment,
    private val warehouseStockInRangeHelper: WarehouseItemsStockRangeHelper,
    private val from: Date,
    private val to: Date,
    private val item: WarehouseDocumentItemEntity,
) {
    suspend fun run() {
        // A null product gives a null quantity, which still overwrites the item's current stock
        // quantity.
        val rangeQuantity = product?.let { warehouseStockInRangeHelper.calculateStockQuantityFromThePast(it, from, to) }
        // run returns once the assignment is launched, before it has run.
        fragment.lifecycleScope.launch(Dispatchers.Main) { item.stockQuantity = rangeQuantity }
    }
}
