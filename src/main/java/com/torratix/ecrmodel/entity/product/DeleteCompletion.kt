package com.torratix.ecrmodel.entity.product

import android.os.Handler
import android.os.Looper
import com.torratix.ecrmodel.ECRError
import com.torratix.ecrmodel.user.ProductError
import com.torratix.ecrmodel.entity.catalogItem.ProductCatalogItemEntity

internal class DeleteCompletion(
    private val origLooper: Looper,
    private val completion: (ProductCatalogItemEntity?, ECRError?) -> Unit,
) : Function1<Boolean, Unit> {

    /**
     * The caller gets no product on origLooper, and an error when the commit did not succeed.
     */
    override fun invoke(ok: Boolean) {
        Handler(origLooper).post {
            completion(null, if (ok) null else ProductError("Product transaction failed"))
        }
    }
}
