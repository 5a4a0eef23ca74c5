package com.torratix.ecrmodel.entity.product

import android.os.Handler
import android.os.Looper
import com.torratix.ecrmodel.ECRError
import com.torratix.ecrmodel.entity.catalogItem.ProductCatalogItemEntity
import com.torratix.ecrmodel.user.ProductError

/**
 * Hands the saved product back on the caller's looper, with an error when the transaction did
 * not succeed.
 */
internal class AddProductCompletionAction(
    private val origLooper: Looper,
    private val completion: (product: ProductCatalogItemEntity?, error: ECRError?) -> Unit,
    private val product: ProductCatalogItemEntity) : (Boolean) -> Unit {
    override fun invoke(success: Boolean) {
        // Posting to origLooper keeps the callback off the database thread.
        Handler(origLooper).post {
            completion.invoke(product, if (success) null else ProductError("Product transaction failed"))
        }
    }
}
