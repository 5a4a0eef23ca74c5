/*
 * Deletes one product inside a single transaction: every product listing it as an ingredient is
 * unlinked, every product using it as returnable packaging loses that link, the product itself is
 * marked deleted, and the caller is answered once the transaction finishes.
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

internal class DeleteTransaction(
    private val id: EntityId,
    private val origLooper: Looper,
    private val completion: (ProductCatalogItemEntity?, ECRError?) -> Unit,
) : Function1<MongoDBTransaction, Unit> {

    /**
     * Matches stored ingredient entries by the binary form of id; items without an _id, or a
     * result that is not a sequence, are skipped.
     */
    override fun invoke(transaction: MongoDBTransaction) {

        (CatalogItemAdapter().find(
            Document(
                "ingredients", Document(
                    "\$elemMatch", Document("ingredientProductId", BsonBinary(id.toByteArray()))
                )
            )
        ) as? Sequence<ProductCatalogItemEntity>)?.forEach { ingredient ->
            ingredient._id?.let {
                CatalogItemAdapter().withUpsertor(transaction, it, DeleteIngredientRemoval(ingredient, id))
            }
        }

        (CatalogItemAdapter().find(
            Document(
                "returnablePackaging", Document("\$in", listOf(BsonBinary(id.toByteArray())))
            )
        ) as? Sequence<ProductCatalogItemEntity>)?.forEach { product ->
            product._id?.let {
                CatalogItemAdapter().withUpsertor(transaction, it, ClearReturnablePackaging)
            }
        }

        CatalogItemAdapter().withUpsertor(transaction, id, MarkDeleted)

        // The result reaches completion via DeleteCompletion, posted on origLooper.
        transaction.onComplete(DeleteCompletion(origLooper, completion))
    }
}
