/*
 * Sets the missing-type flag and the source on one catalog item, then reports the stored item on
 * the given looper.
 */
package com.torratix.ecrmodel.entity.product

import android.os.Handler
import android.os.Looper
import com.torratix.ecrmodel.ECRError
import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.entity.catalogItem.CatalogItemAdapter
import com.torratix.ecrmodel.entity.catalogItem.CatalogItemEntity
import com.torratix.ecrmodel.storage.MongoDBTransaction

/**
 * Flags a catalog item whose type was never stored with missingType, so the search for such
 * items does not return it again.
 */
internal class UpdateMissingTypeTransaction(
    private val id: EntityId,
    private val origLooper: Looper,
    private val completion: (CatalogItemEntity?, ECRError?) -> Unit,
) : Function1<MongoDBTransaction, Unit> {

    override fun invoke(transaction: MongoDBTransaction) {
        CatalogItemAdapter().withUpsertor(transaction, id) { upsertor ->
            CatalogItemAdapter().setMissingType(upsertor, true)
            CatalogItemAdapter().updateSource(upsertor, "android-product-product provider")
            upsertor.execute()
        }
        transaction.onComplete {
            // The item is read again after the transaction completes, so the completion receives
            // the stored state. It may be null if no item is found.
            val item = CatalogItemAdapter().findCatalogItemById(id)
            Handler(origLooper).post { completion(item, null) }
        }
    }
}
