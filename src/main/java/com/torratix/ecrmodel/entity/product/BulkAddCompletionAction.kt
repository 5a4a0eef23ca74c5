package com.torratix.ecrmodel.entity.product

import android.os.Handler
import android.os.Looper
import com.torratix.ecrmodel.ECRError
import com.torratix.ecrmodel.entity.catalogItem.CatalogItemEntity

/**
 * Signals the end of a bulk insert. It always passes null for both the error and the list,
 * whatever the success flag says.
 */
internal class BulkAddCompletionAction(
    private val origLooper: Looper,
    private val completion: (error: ECRError?, products: List<CatalogItemEntity>?) -> Unit
) : (Boolean) -> Unit {
    override fun invoke(success: Boolean) {
        Handler(origLooper).post {
            completion.invoke(null, null)
        }
    }
}
