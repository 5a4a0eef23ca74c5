/*
 * Transaction body for adding one product. It upserts the product, then marks each listed
 * ingredient that the provider can still find as used in that product, and finally registers a
 * completion that reports back on the caller's looper.
 */
package com.torratix.ecrmodel.entity.product

import android.os.Looper
import com.torratix.ecrmodel.ECRError
import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.entity.catalogItem.CatalogItemAdapter
import com.torratix.ecrmodel.entity.catalogItem.ProductCatalogItemEntity
import com.torratix.ecrmodel.storage.MongoDBTransaction
import java.math.BigDecimal

internal class AddProductTransaction(
    private val product: ProductCatalogItemEntity,
    private val ingredients: HashMap<EntityId, BigDecimal>?,
    private val provider: ProductProvider,
    private val origLooper: Looper,
    private val completion: (product: ProductCatalogItemEntity?, error: ECRError?) -> Unit): (MongoDBTransaction) -> Unit {
    override fun invoke(transaction: MongoDBTransaction) {
        // A product without an _id writes nothing, yet the completion is still registered and
        // hands that product back.
        product._id?.let {productId  ->
            CatalogItemAdapter().withUpsertor(transaction, productId, ProductSaveAction(product))
            ingredients?.forEach { ingredient ->
                provider.getProductById(ingredient.key)?.let {
                    CatalogItemAdapter().withUpsertor(transaction, ingredient.key, AddIngredientInAction(productId))
                }
            }
        }
        transaction.onComplete(AddProductCompletionAction(origLooper, completion, product))
    }
}
