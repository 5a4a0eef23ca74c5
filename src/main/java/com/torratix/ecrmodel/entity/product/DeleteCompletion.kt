package com.torratix.ecrmodel.entity.product

import android.os.Handler
import android.os.Looper
import com.torratix.ecrmodel.ECRError
import com.torratix.ecrmodel.entity.catalogItem.ProductCatalogItemEntity

internal class DeleteCompletion(
    private val origLooper: Looper,
    private val completion: (ProductCatalogItemEntity?, ECRError?) -> Unit,
) : Function1<Boolean, Unit> {

    /**
     * ok is ignored. The caller always gets (null, null) on origLooper, whether or not the commit
     * succeeded.
     */
    override fun invoke(ok: Boolean) {
        Handler(origLooper).post {
            completion(null, null)
        }
    }
}
