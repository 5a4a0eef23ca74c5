/*
 * On the first spinner reload only, preselects the product's first returnable packaging if nothing
 * is selected yet.
 */
package com.torratix.ecr.cro.screenWarehouse.products.productDialog

import com.torratix.ecr.cro.R
import com.torratix.ecr.views.ReturnablePackagingSpinner
import kotlin.jvm.internal.Ref

internal class ReturnablePackagingSpinnerReload(
    private val isFirstReload: Ref.BooleanRef,
    private val fragment: ProductDialogFragmentCro
) : () -> Unit {
    override fun invoke() {
        // The flag lives in a shared Ref.BooleanRef, so the holder of that ref sees the change
        // below.
        if (isFirstReload.element) {
            if (fragment.view!!.findViewById<ReturnablePackagingSpinner?>(R.id.returnablePackagingSpinner)?.selectedReturnablePackaging == null) {
                fragment.product?.returnablePackaging?.let { returnablePackaging ->
                    if (returnablePackaging.isNotEmpty()) {
                        // Only the first id is looked up; an id the provider can't resolve leaves
                        // the spinner unchanged.
                        fragment.ecrModel.productProvider.getProductById(returnablePackaging[0])
                            ?.let { productEntity ->
                                fragment.view!!.findViewById<ReturnablePackagingSpinner?>(R.id.returnablePackagingSpinner)
                                    ?.selectReturnablePackaging(productEntity)
                            }
                    }
                }
            }
        }
        // Cleared on every call, so later reloads never touch the selection.
        isFirstReload.element = false
    }
}
