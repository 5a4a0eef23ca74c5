package com.torratix.ecrmodel.entity.product

import android.os.Handler
import android.os.Looper
import com.torratix.ecrmodel.ECRError
import com.torratix.ecrmodel.entity.catalogItem.CatalogItemEntity
import com.torratix.ecrmodel.user.ProductError

/**
 * Signals the end of a bulk insert. It passes null for the list, and an error when the
 * transaction did not succeed.
 */
internal class BulkAddCompletionAction(
    private val origLooper: Looper,
    private val completion: (error: ECRError?, products: List<CatalogItemEntity>?) -> Unit
) : (Boolean) -> Unit {
    override fun invoke(success: Boolean) {
        Handler(origLooper).post {
            completion.invoke(if (success) null else ProductError("Product transaction failed"), null)
        }
    }
}
