/*
 * Given a list of products, asks the range helper to add past stock for each product that has
 * warehouses, covering the span from the last inventory's creation time to the fragment's document
 * date.
 */
package com.torratix.ecr.screenWarehouse.warehouseDocument.inventory

import com.torratix.ecr.screenWarehouse.warehouse.WarehouseItemsStockRangeHelper
import com.torratix.ecrmodel.entity.catalogItem.ProductCatalogItemEntity
import java.util.Date

internal class RangeStockHandler(
    private val helper: WarehouseItemsStockRangeHelper,
    private val lastInventoryCreationTime: Date,
    private val fragment: InventoryDialogFragment,
    private val completion: () -> Unit,
) : (List<ProductCatalogItemEntity>) -> Unit {

    override fun invoke(products: List<ProductCatalogItemEntity>) {
        products.forEach { product ->
            if (product.warehouses.isNullOrEmpty()) return@forEach
            helper.addStockQuantityFromThePast(
                product,
                lastInventoryCreationTime,
                fragment.getWarehouseDocumentDate(),
            )
        }
        // The completion runs once, even for an empty list or when every product is skipped.
        completion()
    }
}
