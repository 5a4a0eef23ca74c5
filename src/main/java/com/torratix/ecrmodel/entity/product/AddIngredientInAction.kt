/*
 * Upsertor action that passes the single id to addIngredientIn, tags the write with the
 * product-provider source label, then runs the upsertor, so both updates must come before execute.
 */
package com.torratix.ecrmodel.entity.product

import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.entity.catalogItem.CatalogItemAdapter
import com.torratix.ecrmodel.storage.MongoDBUpsertor

internal class AddIngredientInAction(private val id: EntityId) : (MongoDBUpsertor) -> Unit {
    override fun invoke(upsertor: MongoDBUpsertor) {
        CatalogItemAdapter().addIngredientIn(upsertor, arrayListOf(id))
        CatalogItemAdapter().updateSource(upsertor, "android-product-product provider")
        upsertor.execute()
    }
}
