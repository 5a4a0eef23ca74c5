package com.torratix.ecrmodel.entity.product

import android.os.Looper
import com.torratix.ecrmodel.ECRError
import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.entity.catalogItem.CatalogItemAdapter
import com.torratix.ecrmodel.entity.catalogItem.ProductCatalogItemEntity
import com.torratix.ecrmodel.storage.MongoDBTransaction

internal class BulkUpdateProductsTransaction(
    val newProduct: ProductCatalogItemEntity,
    val oldProducts: List<ProductCatalogItemEntity>,
    val onProductUpdated: (ProductCatalogItemEntity) -> Unit,
    val provider: ProductProvider,
    val origLooper: Looper,
    val completion: (ECRError?) -> Unit,
) : Function1<MongoDBTransaction, Unit> {

    /**
     * Runs inside one MongoDB transaction: upserts the product, adjusts the ingredient products it
     * gained or lost, then registers the completion.
     */
    override fun invoke(transaction: MongoDBTransaction) {
        // A product without an id changes nothing, and neither onProductUpdated nor completion is
        // called.
        val id = newProduct._id ?: return
        // Null when the product is new. Every ingredient then counts as not previously contained.
        val oldProduct = oldProducts.find { it._id == id }

        // Stage 1: upsert main product catalog item
        CatalogItemAdapter().withUpsertor(
            transaction,
            id,
            UpdateProductUpsert(oldProduct, newProduct, provider, id, transaction),
        )

        // Stage 2: update existing ingredients that the previous version of the product did not contain
        newProduct.ingredients?.forEach { entry ->
            val prevContainsIngredient = oldProduct?.ingredients?.isNotEmpty() == true &&
                oldProduct.ingredients!!.any { it.key == entry.key }
            // True only when the old product had ingredients and one of them has this key.
            val existsIngredient = prevContainsIngredient && !oldProduct?.ingredients.isNullOrEmpty()
            // Ingredients that no longer resolve to a stored product are skipped, so no empty
            // record is upserted under their id.
            if (!existsIngredient && provider.getProductById(entry.key) != null) {
                CatalogItemAdapter().withUpsertor(
                    transaction,
                    entry.key,
                    AddIngredientUpsert(id),
                )
            }
        }

        // Stage 3: update existing ingredients that the new version of the product no longer contains
        oldProduct?.ingredients?.forEach { entry ->
            val newContainsIngredient = newProduct.ingredients?.isNotEmpty() == true &&
                newProduct.ingredients!!.any { it.key == entry.key }
            // An empty new ingredient map counts as dropping every old ingredient, as does a key
            // missing from it.
            if (newProduct.ingredients?.isEmpty() == true || !newContainsIngredient) {
                // The ingredient's current stored record is passed to the unlink step, not the copy
                // held in oldProducts.
                provider.getProductById(entry.key)?.let { ingredient ->
                    CatalogItemAdapter().withUpsertor(
                        transaction,
                        entry.key,
                        DeleteIngredientUpsert(ingredient, id),
                    )
                }
            }
        }
        // Runs before the transaction commits, so the callback sees the product before the stored
        // write is confirmed.
        onProductUpdated(newProduct)
        // BulkUpdateCompletion receives the caller's Looper, so completion can be run back on the
        // caller's thread.
        transaction.onComplete(BulkUpdateCompletion(origLooper, completion))
    }
}
