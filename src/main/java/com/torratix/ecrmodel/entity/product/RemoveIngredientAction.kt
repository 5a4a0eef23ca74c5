/*
 * Upsertor action that removes productId from a product's ingredient map. When nothing is left, it
 * clears the map and the compound flag, then stamps the source label and executes.
 */
package com.torratix.ecrmodel.entity.product

import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.entity.catalogItem.CatalogItemAdapter
import com.torratix.ecrmodel.entity.catalogItem.ProductCatalogItemEntity
import com.torratix.ecrmodel.storage.MongoDBUpsertor
import java.math.BigDecimal

internal class RemoveIngredientAction(private val product: ProductCatalogItemEntity, private val productId: EntityId) :
    (MongoDBUpsertor) -> Unit {
    override fun invoke(upsertor: MongoDBUpsertor) {
        // ingredients without the removed product
        val map = product.ingredients
            ?.filterKeys { it != productId }
            as? HashMap<EntityId, BigDecimal>
        // For example, {A:1, B:2} without A leaves {B:2}, which is written back; {A:1} without A
        // leaves nothing, so the ingredients are unset and isCompound is cleared.
        if (map?.isNotEmpty() == true) {
            CatalogItemAdapter().setIngredients(upsertor, map)
        } else {
            CatalogItemAdapter().unsetIngredients(upsertor)
        }
        if (map.isNullOrEmpty() and product.isCompound) {
            CatalogItemAdapter().setIsCompound(upsertor, false)
        }

        CatalogItemAdapter().updateSource(upsertor, "android-product-product provider")

        upsertor.execute()
    }
}
