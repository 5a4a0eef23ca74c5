package com.torratix.ecr.screenWarehouse.products.productDialog

import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.entity.catalogItem.ProductCatalogItemEntity
import com.torratix.ecrmodel.entity.stock.StockEntity
import java.math.BigDecimal

/**
 * Handler for updating or adding stock for an individual variation.
 * 
 * Handles:
 * - Adding stock for new variations
 * - Updating existing variation stock
 */
internal class VariationStockUpdateHandler(
    private val warehouseId: EntityId?,
    private val fragment: ProductDialogFragment,
    private val productId: EntityId,
    private val stockTracked: Boolean,
    private val minimumStock: BigDecimal?,
    private val variation: ProductCatalogItemEntity
) : (StockEntity?) -> Unit {
    /**
     * Nothing here dismisses the dialog, so the caller handles closing it.
     */
    override fun invoke(variationStock: StockEntity?) {
        // When the variation has no stock row and there is no warehouse, nothing is written.
        if (variationStock == null && warehouseId != null) {
            // Add stock for the variation with zero quantity
            fragment.ecrModel.stockProvider.add(
                productId,
                warehouseId,
                BigDecimal.ZERO,
                stockTracked,
                minimumStock,
                VariationAddNoOpCallback
            )
        } else if (variationStock != null) {
            // Update existing variation stock
            fragment.ecrModel.stockProvider.update(
                variationStock,
                variation._id,
                warehouseId,
                stockTracked,
                minimumStock,
                VariationUpdateNoOpCallback
            )
        }
    }
}
