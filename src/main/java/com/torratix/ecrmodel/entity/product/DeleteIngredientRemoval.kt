/*
 * Unlinks one deleted product from another product's ingredient map and writes the result through
 * an upsertor: the remaining entries are stored, or the field is unset when none remain, and a
 * compound flag left without ingredients is cleared.
 */
package com.torratix.ecrmodel.entity.product

import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.entity.catalogItem.CatalogItemAdapter
import com.torratix.ecrmodel.entity.catalogItem.ProductCatalogItemEntity
import com.torratix.ecrmodel.storage.MongoDBUpsertor
import java.math.BigDecimal

internal class DeleteIngredientRemoval(
    private val product: ProductCatalogItemEntity,
    private val id: EntityId,
) : Function1<MongoDBUpsertor, Unit> {

    override fun invoke(upsertor: MongoDBUpsertor) {
        // For ingredients {A:1, B:2} and id A this yields {B:2}; a null map stays null.
        val ingredientsWithoutThis: HashMap<EntityId, BigDecimal>? =
            product.ingredients?.filterKeys { id != it } as? HashMap<EntityId, BigDecimal>

        if (ingredientsWithoutThis?.isNotEmpty() == true) {
            CatalogItemAdapter().setIngredients(upsertor, ingredientsWithoutThis)
        } else {
            CatalogItemAdapter().unsetIngredients(upsertor)
        }

        if ((ingredientsWithoutThis == null || ingredientsWithoutThis.isEmpty()) and product.isCompound) {
            CatalogItemAdapter().setIsCompound(upsertor, false)
        }

        CatalogItemAdapter().updateSource(upsertor, "android-product-product provider")
        upsertor.execute()
    }
}
