/*
 * Stores a product's classification through a ProductClassificationUpdate upsertor body and posts
 * the completion to the given looper after the transaction completes.
 */
package com.torratix.ecrmodel.entity.product

import android.os.Handler
import android.os.Looper
import com.torratix.ecrmodel.ECRError
import com.torratix.ecrmodel.entity.catalogItem.CatalogItemAdapter
import com.torratix.ecrmodel.entity.catalogItem.ProductCatalogItemEntity
import com.torratix.ecrmodel.storage.MongoDBTransaction

/**
 * Writes a new product classification. A product without an id is skipped and the completion is
 * not called.
 */
internal class UpdateClassificationTransaction(
    private val entity: ProductCatalogItemEntity,
    private val classificationType: String?,
    private val origLooper: Looper,
    private val completion: (ProductCatalogItemEntity?, ECRError?) -> Unit,
) : Function1<MongoDBTransaction, Unit> {

    override fun invoke(transaction: MongoDBTransaction) {
        val id = entity._id ?: return
        CatalogItemAdapter().withUpsertor(transaction, id, ProductClassificationUpdate(classificationType))
        transaction.onComplete {
            // A null classification is still passed to the update above, but the in-memory entity
            // keeps its previous value. The entity is changed only after the transaction
            // completes.
            classificationType?.let { entity.productClassification = it }
            Handler(origLooper).post { completion(entity, null) }
        }
    }
}
