/*
 * Context callback that closes the product dialog; the context it receives goes unused.
 */
package com.torratix.ecr.cro.screenWarehouse.products.productDialog

import android.content.Context

internal class ProductUpdatedDismissAction(
    private val fragment: ProductDialogFragmentCro
) : (Context) -> Unit {
    override fun invoke(context: Context) {
        fragment.dismiss()
    }
}
