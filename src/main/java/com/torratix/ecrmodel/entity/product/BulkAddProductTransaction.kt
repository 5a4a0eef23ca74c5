/*
 * Transaction body run for one product of a bulk insert. It saves the product, links its
 * ingredients back to it, and passes it to onAddProducts. It registers the shared completion only
 * when productCount equals the list size. For example, with three products only the call that sees
 * element equal to 3 registers BulkAddCompletionAction. This class only reads productCount, so the
 * code that advances it must do so before this check.
 */
package com.torratix.ecrmodel.entity.product

import android.os.Looper
import com.torratix.ecrmodel.ECRError
import com.torratix.ecrmodel.entity.catalogItem.CatalogItemAdapter
import com.torratix.ecrmodel.entity.catalogItem.CatalogItemEntity
import com.torratix.ecrmodel.entity.catalogItem.ProductCatalogItemEntity
import com.torratix.ecrmodel.storage.MongoDBTransaction
import kotlin.jvm.internal.Ref

internal class BulkAddProductTransaction(
    private val product: ProductCatalogItemEntity,
    private val onAddProducts: (product: ProductCatalogItemEntity) -> Unit,
    private val productCount: Ref.IntRef,
    private val productList: ArrayList<ProductCatalogItemEntity>,
    private val provider: ProductProvider,
    private val origLooper: Looper,
    private val completion: (error: ECRError?, products: List<CatalogItemEntity>?) -> Unit
) : (MongoDBTransaction) -> Unit {
    override fun invoke(transaction: MongoDBTransaction) {
        product._id?.let { productId ->
            CatalogItemAdapter().withUpsertor(transaction, productId, BulkSaveProductAction(product))
            // Variations and products with variations enabled skip ingredient linking; a null flag
            // counts as false here.
            if (!(product.isVariation == true) && !(product.variationsEnabled == true)) {
                product.ingredients?.forEach { ingredient ->
                    provider.getProductById(ingredient.key)?.let {
                        CatalogItemAdapter().withUpsertor(transaction, ingredient.key, BulkAddIngredientInAction(productId))
                    }
                }
            }
        }
        // This runs even when _id is null, so such a product still reaches onAddProducts.
        onAddProducts.invoke(product)
        // complete only once the last product of the list has been handled
        if (productCount.element == productList.size) {
            transaction.onComplete(BulkAddCompletionAction(origLooper, completion))
        }
    }
}
