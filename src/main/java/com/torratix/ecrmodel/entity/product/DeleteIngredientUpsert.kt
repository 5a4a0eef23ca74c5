/*
 * Upsert callback that hands the ingredient entity and a one-element list with the stored id to
 * deleteIngredientIn, stamps the source string, then calls execute.
 */
package com.torratix.ecrmodel.entity.product

import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.entity.catalogItem.CatalogItemAdapter
import com.torratix.ecrmodel.entity.catalogItem.ProductCatalogItemEntity
import com.torratix.ecrmodel.storage.MongoDBUpsertor

internal class DeleteIngredientUpsert(
	private val ingredient: ProductCatalogItemEntity,
	private val id: EntityId
) : (MongoDBUpsertor) -> Unit {
	override fun invoke(upsertor: MongoDBUpsertor) {
		CatalogItemAdapter().deleteIngredientIn(upsertor, ingredient, arrayListOf(id))
		CatalogItemAdapter().updateSource(upsertor, "android-product-product provider")
		upsertor.execute()
	}
}
