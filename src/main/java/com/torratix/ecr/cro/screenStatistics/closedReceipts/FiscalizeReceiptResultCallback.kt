/*
 * Handles the outcome of fiscalizing one receipt. On success it marks the stored receipt
 * fiscalized and, once that write completes, refreshes the list; on failure it shows an error
 * snack. The showSnack flag gates all UI work, including hiding the progress dialog.
 */
package com.torratix.ecr.cro.screenStatistics.closedReceipts

import com.torratix.ecr.cro.R
import com.torratix.ecr.views.snacks.Snack
import com.torratix.ecrmodel.MainThreadExecutor
import com.torratix.ecrmodel.entity.receipt.ReceiptEntity

import org.bson.Document

/**
 * Callback for fiscalization results.
 */
class FiscalizeReceiptResultCallback(
    private val receipt: ReceiptEntity,
    private val showSnack: Boolean,
    private val fragment: ClosedReceiptsFragmentCro
) : (Document?, Error?) -> Unit {

    override fun invoke(result: Document?, error: Error?) {
        if (error == null) {
            // A receipt without an _id is neither marked nor refreshed, and the progress dialog is
            // left open.
            receipt._id?.let {
                fragment.ecrModel.receiptProvider.setFiscalized(it, true) {
                    if (showSnack) {
                        fragment.accessView { _ ->
                            val handler = MainThreadExecutor()
                            // The refresh sits inside the setFiscalized completion, so applyFilter
                            // runs after the flag is written. MainThreadExecutor makes the dialog
                            // and list updates run on the main thread.
                            handler.execute {
                                fragment.hideProgressDialog()
                                fragment.applyFilter()
                            }
                        }
                    }
                }
            }
        } else {
            if (showSnack) {
                val handler = MainThreadExecutor()
                handler.execute {
                    fragment.hideProgressDialog()
                    val context = fragment.context
                    // A null context means the fragment is detached; in that case only the dialog
                    // is hidden and no snack appears.
                    if (context != null) {
                        Snack.build(context)
                            .setBackgroundColor(Snack.COLOR_ERROR)
                            .setText(fragment.getString(R.string.receipts_fiscalization_failed))
                            .show()
                    }
                }
            }
        }
    }
}
