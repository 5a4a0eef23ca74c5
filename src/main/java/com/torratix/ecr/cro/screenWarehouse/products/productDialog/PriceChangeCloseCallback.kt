/*
 * Reports the end of a price change to the dialog's target fragment, if it implements
 * ProductDialogFragmentDelegate, passing the productSaved flag and a message.
 */
package com.torratix.ecr.cro.screenWarehouse.products.productDialog

import android.content.Context
import com.torratix.ecr.R
import com.torratix.ecr.screenWarehouse.products.productDialog.ProductDialogFragmentDelegate
import com.torratix.ecrmodel.ECRError

internal class PriceChangeCloseCallback(
    private val error: ECRError?,
    private val fragment: ProductDialogFragmentCro
) : (Context) -> Unit {
    override fun invoke(context: Context) {
        // A null error means success, so the localized price-changed text is sent; otherwise the
        // error's message is sent, with a null last argument either way.
        if (error == null) {
            (fragment.targetFragment as? ProductDialogFragmentDelegate)?.onProductDialogClosed(fragment,
                    fragment.productSaved,
                    context.getString(R.string.price_changed_msg), null)
        } else {
            (fragment.targetFragment as? ProductDialogFragmentDelegate)?.onProductDialogClosed(fragment,
                    fragment.productSaved, error.message, null)
        }
    }
}
