/*
 * Soft-deletes the upsertor's catalog item: sets the deleted flag, tags the change source, then
 * executes the staged update itself.
 */
package com.torratix.ecrmodel.entity.product

import com.torratix.ecrmodel.entity.catalogItem.CatalogItemAdapter
import com.torratix.ecrmodel.storage.MongoDBUpsertor

internal object MarkDeleted : Function1<MongoDBUpsertor, Unit> {
    override fun invoke(upsertor: MongoDBUpsertor) {
        CatalogItemAdapter().setDeleted(upsertor, true)
        CatalogItemAdapter().updateSource(upsertor, "android-product-product provider")
        upsertor.execute()
    }
}
