/*
 * Sets a product classification through a MongoDB upsertor when one is given, and always executes
 * the upsertor, even when the classification is null.
 */
package com.torratix.ecrmodel.entity.product

import com.torratix.ecrmodel.entity.catalogItem.CatalogItemAdapter
import com.torratix.ecrmodel.storage.MongoDBUpsertor

internal class ProductClassificationUpdate(
        private val classificationType: String?
) : Function1<MongoDBUpsertor, Unit> {

    override fun invoke(upsertor: MongoDBUpsertor) {

        classificationType?.let {
            CatalogItemAdapter().setProductClassification(upsertor, it)
        }

        upsertor.execute()
    }
}
