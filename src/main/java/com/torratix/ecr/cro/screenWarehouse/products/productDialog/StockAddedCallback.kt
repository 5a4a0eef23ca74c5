/*
 * Reacts to a stock record being added by handing the fragment an action that dismisses the
 * dialog, whatever the result or error.
 */
package com.torratix.ecr.cro.screenWarehouse.products.productDialog

import com.torratix.ecrmodel.ECRError
import com.torratix.ecrmodel.entity.stock.StockEntity

internal class StockAddedCallback(
    private val fragment: ProductDialogFragmentCro
) : (StockEntity?, ECRError?) -> Unit {
    override fun invoke(result: StockEntity?, error: ECRError?) {
        fragment.accessView(StockAddedDismissAction(fragment))
    }
}
