/*
 * Reports a price change result to the target fragment, if it is a ProductDialogFragmentDelegate,
 * sending the fragment, its productSaved flag and a message.
 */
package com.torratix.ecr.screenWarehouse.products.productDialog

import android.content.Context
import com.torratix.ecr.R
import com.torratix.ecrmodel.ECRError

internal class AddPriceChangeMessage(
    private val error: ECRError?,
    private val fragment: ProductDialogFragment,
) : (Context) -> Unit {
    override fun invoke(fragmentContext: Context) {
        // A null error selects the localized success string; otherwise the error's own message is
        // sent instead.
        if (error == null) {
            (fragment.targetFragment as? ProductDialogFragmentDelegate)?.onProductDialogClosed(
                fragment, fragment.productSaved,
                fragmentContext.getString(R.string.price_changed_msg),
                null
            )
        } else {
            (fragment.targetFragment as? ProductDialogFragmentDelegate)?.onProductDialogClosed(
                fragment, fragment.productSaved,
                error.message,
                null
            )
        }
    }
}
