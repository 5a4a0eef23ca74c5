/*
 * Stateless upsert callback that calls setDeleted with true, stamps the source string, then calls
 * execute on the given upsertor.
 */
package com.torratix.ecrmodel.entity.product

import com.torratix.ecrmodel.entity.catalogItem.CatalogItemAdapter
import com.torratix.ecrmodel.storage.MongoDBUpsertor

internal object MarkProductDeleted : (MongoDBUpsertor) -> Unit {
	override fun invoke(upsertor: MongoDBUpsertor) {
		CatalogItemAdapter().setDeleted(upsertor, true)
		CatalogItemAdapter().updateSource(upsertor, "android-product-product provider")
		upsertor.execute()
	}
}
