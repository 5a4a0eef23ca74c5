package com.torratix.ecr.screenWarehouse.products.productDialog

import android.widget.CheckBox
import com.torratix.ecr.R
import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.entity.catalogItem.ProductCatalogItemEntity
import com.torratix.ecrmodel.entity.stock.StockEntity
import java.math.BigDecimal

/**
 * Handler for updating or adding stock when product is saved.
 * 
 * Handles:
 * - Adding stock for new products (if warehouseId provided and not variations-enabled)
 * - Updating existing stock entity
 * - Updating stock tracking and minimum stock values
 */
internal class ProductStockUpdateHandler(
    private val warehouseId: EntityId?,
    private val newProduct: ProductCatalogItemEntity?,
    private val fragment: ProductDialogFragment,
    private val productId: EntityId,
    private val minimumStock: BigDecimal?
) : (StockEntity?) -> Unit {
    /**
     * The stock lookup result arrives here; a null entity means no stock row exists yet for this
     * product, and every branch ends by dismissing the dialog.
     */
    override fun invoke(entity: StockEntity?) {
        // Add new stock for new products (only if variations are disabled)
        if (entity == null &&
            warehouseId != null &&
            newProduct?.variationsEnabled != true
        ) {
            // A new stock row always starts at zero quantity; only the tracking flag and the
            // minimum stock come from the form.
            fragment.ecrModel.stockProvider.add(
                productId,
                warehouseId,
                BigDecimal.ZERO,
                fragment.requireView().findViewById<CheckBox>(R.id.isStockTracked).isChecked,
                minimumStock
            ) { _, _ ->
                fragment.accessView {
                    // Dismissal waits for the add callback and ignores its result and error, so
                    // the dialog closes even when the add fails.
                    fragment.dismiss()
                }
            }
        } else if (entity != null) {
            // Update existing stock
            fragment.ecrModel.stockProvider.update(
                entity,
                productId,
                warehouseId,
                fragment.requireView().findViewById<CheckBox>(R.id.isStockTracked)?.isChecked,
                minimumStock
            ) { _, _ ->
                fragment.accessView {
                    fragment.dismiss()
                }
            }
        } else {
            // Entity is null but either no warehouse or variations enabled - just dismiss
            fragment.accessView {
                // With no warehouse, or with variations enabled, no stock row is written for the
                // product itself.
                fragment.dismiss()
            }
        }
    }
}
