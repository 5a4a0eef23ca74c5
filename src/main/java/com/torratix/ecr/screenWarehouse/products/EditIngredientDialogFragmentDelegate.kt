/*
 * Callback through which a closing edit-ingredient dialog reports one ingredient and the quantity
 * chosen for it.
 */
package com.torratix.ecr.screenWarehouse.products

import com.torratix.ecrmodel.entity.catalogItem.ProductCatalogItemEntity
import java.math.BigDecimal

interface EditIngredientDialogFragmentDelegate {
    fun onEditIngredientDialogClosed(ingredient: ProductCatalogItemEntity, quantity: BigDecimal)
}
