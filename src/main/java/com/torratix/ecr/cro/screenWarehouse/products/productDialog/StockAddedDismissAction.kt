/*
 * Context callback that dismisses the product dialog after stock is added, ignoring the context.
 */
package com.torratix.ecr.cro.screenWarehouse.products.productDialog

import android.content.Context

internal class StockAddedDismissAction(
    private val fragment: ProductDialogFragmentCro
) : (Context) -> Unit {
    override fun invoke(context: Context) {
        fragment.dismiss()
    }
}
