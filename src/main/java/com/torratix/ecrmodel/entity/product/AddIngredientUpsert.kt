/*
 * Upsert callback that passes a one-element list holding the stored id to addIngredientIn, stamps
 * the source string, then calls execute on that upsertor.
 */
package com.torratix.ecrmodel.entity.product

import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.entity.catalogItem.CatalogItemAdapter
import com.torratix.ecrmodel.storage.MongoDBUpsertor

internal class AddIngredientUpsert(
	private val id: EntityId
): (MongoDBUpsertor) -> Unit {
	override fun invoke(upsertor: MongoDBUpsertor) {
		CatalogItemAdapter().addIngredientIn(upsertor, arrayListOf(id))
		CatalogItemAdapter().updateSource(upsertor, "android-product-product provider")
		upsertor.execute()
	}
}
