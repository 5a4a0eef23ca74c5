/*
 * Stateless singleton that asks the adapter to unset returnable packaging; unlike the other
 * actions here, it never calls execute.
 */
package com.torratix.ecrmodel.entity.product

import com.torratix.ecrmodel.entity.catalogItem.CatalogItemAdapter
import com.torratix.ecrmodel.storage.MongoDBUpsertor

internal object UnsetReturnablePackagingAction : (MongoDBUpsertor) -> Unit {
    override fun invoke(upsertor: MongoDBUpsertor) {
        CatalogItemAdapter().unsetReturnablePackaging(upsertor)
    }
}
