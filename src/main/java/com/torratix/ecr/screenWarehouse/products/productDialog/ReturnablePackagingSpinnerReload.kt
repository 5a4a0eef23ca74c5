/*
 * Runs on each reload of the returnable-packaging spinner and, on the first reload only,
 * preselects the product's first returnable packaging if the spinner has no selection yet. The
 * BooleanRef is shared with the caller, so the first-reload state persists across calls.
 */
package com.torratix.ecr.screenWarehouse.products.productDialog

import com.torratix.ecr.R
import com.torratix.ecr.views.ReturnablePackagingSpinner
import kotlin.jvm.internal.Ref

internal class ReturnablePackagingSpinnerReload(
    private val isFirstReload: Ref.BooleanRef,
    private val fragment: ProductDialogFragment,
) : () -> Unit {
    override fun invoke() {
        with (fragment) {
            if (isFirstReload.element) {
                if (requireView().findViewById<ReturnablePackagingSpinner>(R.id.returnablePackagingSpinner)?.selectedReturnablePackaging == null
                    && product?.returnablePackaging.orEmpty().isNotEmpty()) {
                    ecrModel.productProvider.getProductById(product?.returnablePackaging?.get(0)!!)
                        ?.let { returnablePackaging ->
                            requireView().findViewById<ReturnablePackagingSpinner>(R.id.returnablePackagingSpinner)
                                ?.selectReturnablePackaging(
                                    returnablePackaging
                                )
                        }
                }
            }
            // Cleared after every call, so later reloads leave the selection alone.
            isFirstReload.element = false
        }
    }
}
