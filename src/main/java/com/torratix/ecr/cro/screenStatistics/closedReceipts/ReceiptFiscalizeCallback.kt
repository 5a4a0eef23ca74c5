/*
 * Callback that, when the earlier step reports no error, reloads the receipt by id from the
 * receipt provider. It then hands that reloaded copy to the fragment for fiscalization.
 */
package com.torratix.ecr.cro.screenStatistics.closedReceipts

import com.torratix.ecrmodel.ECRError
import com.torratix.ecrmodel.entity.receipt.ReceiptEntity

internal class ReceiptFiscalizeCallback(private val receiptEntity: ReceiptEntity, private val fragment: ClosedReceiptsFragmentCro) : (ECRError?) -> Unit {
    override fun invoke(error: ECRError?) {
        if (error == null) {
            // An error, a null id or a null result from the provider ends the callback with no
            // further action.
            receiptEntity._id?.let { fragment.ecrModel.receiptProvider.get(it) }?.let {
                fragment.fiscalizeReceipt(it)
            }
        }
    }
}
