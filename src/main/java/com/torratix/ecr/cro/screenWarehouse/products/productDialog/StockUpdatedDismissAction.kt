/*
 * Context callback that dismisses the product dialog after a stock update, ignoring the context.
 */
package com.torratix.ecr.cro.screenWarehouse.products.productDialog

import android.content.Context

internal class StockUpdatedDismissAction(
    private val fragment: ProductDialogFragmentCro
) : (Context) -> Unit {
    override fun invoke(context: Context) {
        fragment.dismiss()
    }
}
