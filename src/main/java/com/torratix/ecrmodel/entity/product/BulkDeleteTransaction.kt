/*
 * Runs inside a MongoDB transaction to delete one product. It first applies RemoveIngredientAction
 * to every item whose ingredients array has an element with a matching ingredientProductId, and
 * UnsetReturnablePackagingAction to every item whose returnablePackaging contains the product id.
 * It then marks the product itself through MarkProductDeleted. Last, it registers a
 * BulkDeleteCompletion that posts the transaction result to the original looper.
 */
package com.torratix.ecrmodel.entity.product

import android.os.Looper

import com.torratix.ecrmodel.ECRError
import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.entity.catalogItem.CatalogItemAdapter
import com.torratix.ecrmodel.entity.catalogItem.ProductCatalogItemEntity
import com.torratix.ecrmodel.storage.MongoDBTransaction

import org.bson.BsonBinary
import org.bson.Document

internal class BulkDeleteTransaction(
	private val productId: EntityId,
	private val origLooper: Looper,
	private val completion: (error: ECRError?) -> Unit
): (MongoDBTransaction) -> Unit {
	/**
	 * A find result that is not a Sequence is skipped by the safe cast, and so is any item whose
	 * _id is null.
	 */
	override fun invoke(transaction: MongoDBTransaction) {
		// update affected products
		(CatalogItemAdapter().find(
			Document("ingredients",
				Document("\$elemMatch",
					Document("ingredientProductId", BsonBinary(productId.toByteArray()))
				)
			)
		) as? Sequence<ProductCatalogItemEntity>)?.forEach { item ->
			item._id?.let { id: EntityId ->
				CatalogItemAdapter().withUpsertor(transaction, id, RemoveIngredientAction(item, productId))
			}
		}
		(CatalogItemAdapter().find(
			Document("returnablePackaging",
				Document("\$in", listOf(BsonBinary(productId.toByteArray())))
			)
		) as? Sequence<ProductCatalogItemEntity>)?.forEach { item ->
			item._id?.let { id: EntityId ->
				CatalogItemAdapter().withUpsertor(transaction, id, UnsetReturnablePackagingAction)
			}
		}
		// remove product
		CatalogItemAdapter().withUpsertor(transaction, productId, MarkProductDeleted)
		// notify caller on the original looper once the transaction completes
		transaction.onComplete(BulkDeleteCompletion(origLooper, completion))
	}
}
