/*
 * Stateless upsert step that unsets the returnable-packaging field on whichever catalog item the
 * given upsertor targets.
 */
package com.torratix.ecrmodel.entity.product

import com.torratix.ecrmodel.entity.catalogItem.CatalogItemAdapter
import com.torratix.ecrmodel.storage.MongoDBUpsertor

internal object ClearReturnablePackaging : Function1<MongoDBUpsertor, Unit> {
    override fun invoke(upsertor: MongoDBUpsertor) {
        CatalogItemAdapter().unsetReturnablePackaging(upsertor)
    }
}
