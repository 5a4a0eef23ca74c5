package com.torratix.ecrmodel.entity.product

import android.os.Handler
import android.os.Looper
import com.torratix.ecrmodel.ECRError
import com.torratix.ecrmodel.entity.catalogItem.ProductCatalogItemEntity

/**
 * Hands the saved product back on the caller's looper. The success flag is ignored, so the
 * completion always receives the product and a null error.
 */
internal class AddProductCompletionAction(
    private val origLooper: Looper,
    private val completion: (product: ProductCatalogItemEntity?, error: ECRError?) -> Unit,
    private val product: ProductCatalogItemEntity) : (Boolean) -> Unit {
    override fun invoke(success: Boolean) {
        // Posting to origLooper keeps the callback off the database thread.
        Handler(origLooper).post {
            completion.invoke(product, null)
        }
    }
}
