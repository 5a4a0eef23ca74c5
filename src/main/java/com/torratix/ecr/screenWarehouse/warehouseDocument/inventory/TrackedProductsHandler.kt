/*
 * Adds stock-tracked products to the fragment's inventory list, looking up each one's stock by its
 * id, and runs the completion once after the loop.
 */
package com.torratix.ecr.screenWarehouse.warehouseDocument.inventory

import com.torratix.ecrmodel.entity.catalogItem.ProductCatalogItemEntity
import com.torratix.ecrmodel.entity.stock.StockAdapter

internal class TrackedProductsHandler(
    private val completion: () -> Unit,
    private val fragment: InventoryDialogFragment,
) : (List<ProductCatalogItemEntity>) -> Unit {

    override fun invoke(products: List<ProductCatalogItemEntity>) {
        products.forEach { product ->
            val variationsEnabled = product.variationsEnabled == true
            val isVariation = product.isVariation == true
            // A product with variations enabled that is not itself a variation is skipped, so only
            // variations or products without variations can be added.
            if (variationsEnabled && !isVariation) return@forEach
            if (product.warehouses.isNullOrEmpty()) return@forEach
            val id = product._id
            if (id != null) {
                val productStock =
                    StockAdapter().findStockByProductId(id)
                // A product with no id, no stock record or untracked stock is left out.
                if (productStock != null && productStock.isStockTracked == true) {
                    fragment.addProductToInventoryList(product, productStock, null)
                }
            }
        }
        completion()
    }
}
