/*
 * After a stock lookup for a saved product, creates a stock record, updates the one found, or
 * closes the dialog; the add and update pass callbacks that dismiss it.
 */
package com.torratix.ecr.cro.screenWarehouse.products.productDialog

import android.widget.CheckBox
import com.torratix.ecr.cro.R
import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.entity.catalogItem.ProductCatalogItemEntity
import com.torratix.ecrmodel.entity.stock.StockEntity
import java.math.BigDecimal

internal class StockLookupCallback(
    private val warehouseId: EntityId?,
    private val newProduct: ProductCatalogItemEntity?,
    private val fragment: ProductDialogFragmentCro,
    private val productId: EntityId,
    private val minimumStock: BigDecimal?
) : (StockEntity?) -> Unit {
    override fun invoke(stockEntity: StockEntity?) {
        // Adds a zero-quantity record only if none exists, a warehouse is known and variations
        // aren't enabled; a null newProduct counts as no variations.
        if (stockEntity == null && warehouseId != null && newProduct?.variationsEnabled != true) {
            fragment.ecrModel.stockProvider.add(
                productId, warehouseId, BigDecimal.ZERO,
                fragment.view!!.findViewById<CheckBox>(R.id.isStockTracked).isChecked, minimumStock,
                StockAddedCallback(fragment)
            )
        } else if (stockEntity != null) {
            // An existing record is updated even when warehouseId is null.
            fragment.ecrModel.stockProvider.update(
                stockEntity, productId, warehouseId,
                fragment.view!!.findViewById<CheckBox>(R.id.isStockTracked)?.isChecked, minimumStock,
                StockUpdatedCallback(fragment)
            )
        } else {
            // No record, and no warehouse or variations enabled: nothing is saved and the dialog
            // closes.
            fragment.accessView(ProductUpdatedDismissAction(fragment))
        }
    }
}
