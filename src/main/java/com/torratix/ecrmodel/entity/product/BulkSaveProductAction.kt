/*
 * Saves one product during a bulk insert. It blocks in MongoDBManager.awaitNoReaders, writes the
 * whole product through the adapter, then executes, with the same steps as ProductSaveAction.
 */
package com.torratix.ecrmodel.entity.product

import com.torratix.ecrmodel.entity.catalogItem.CatalogItemAdapter
import com.torratix.ecrmodel.entity.catalogItem.ProductCatalogItemEntity
import com.torratix.ecrmodel.storage.MongoDBManager
import com.torratix.ecrmodel.storage.MongoDBUpsertor

internal class BulkSaveProductAction(private val product: ProductCatalogItemEntity) : (MongoDBUpsertor) -> Unit {
    override fun invoke(upsertor: MongoDBUpsertor) {
        MongoDBManager.awaitNoReaders()
        CatalogItemAdapter().save(upsertor, product)
        upsertor.execute()
    }
}
