/*
 * Closes the product dialog once an update finishes; the supplied context is not used.
 */
package com.torratix.ecr.screenWarehouse.products.productDialog

import android.content.Context

internal class ProductUpdatedDismiss(
    private val fragment: ProductDialogFragment,
) : (Context) -> Unit {
    override fun invoke(fragmentContext: Context) {
        fragment.dismiss()
    }
}
