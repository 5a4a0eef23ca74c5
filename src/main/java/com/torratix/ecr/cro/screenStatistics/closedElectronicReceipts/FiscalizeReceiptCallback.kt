/*
 * Handles the result of a fiscalization attempt for a single receipt. On success it asks the
 * receipt provider to mark the receipt fiscalized. If showSnack is set, the provider's completion
 * callback hides the progress dialog and reapplies the list filter on the main thread. On failure
 * with showSnack set, it hides the dialog and shows an error snack. With showSnack unset, a
 * failure produces no effect at all.
 */
package com.torratix.ecr.cro.screenStatistics.closedElectronicReceipts

import com.torratix.ecr.cro.R
import com.torratix.ecr.views.snacks.Snack
import com.torratix.ecrmodel.MainThreadExecutor
import com.torratix.ecrmodel.entity.receipt.ReceiptEntity
import org.bson.Document

internal class FiscalizeReceiptCallback(
    private val receipt: ReceiptEntity,
    private val showSnack: Boolean,
    private val fragment: ClosedElectronicReceiptsFragmentCro
) : (Document?, Error?) -> Unit {

    override fun invoke(document: Document?, error: Error?) {
        if (error == null) {
            // A receipt without an _id is skipped, so it is neither marked nor refreshed.
            receipt._id?.let {
                fragment.ecrModel.receiptProvider.setFiscalized(it, true) {
                    if (showSnack) {
                        fragment.accessView {
                            MainThreadExecutor().execute {
                                fragment.hideProgressDialog()
                                fragment.applyFilter()
                            }
                        }
                    }
                }
            }
        } else {
            if (showSnack) {
                MainThreadExecutor().execute {
                    fragment.hideProgressDialog()
                    fragment.context?.let {
                        Snack.build(it)
                            .setBackgroundColor(Snack.COLOR_ERROR)
                            .setText(fragment.getString(R.string.receipts_fiscalization_failed))
                            .show()
                    }
                }
            }
        }
    }
}
