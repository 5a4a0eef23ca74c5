/*
 * Handles the result of fiscalizing one receipt in a batch. Every instance for the batch shares
 * the two IntRef counters and the receipt list. Each result increments the attempt counter and, on
 * success, the success counter, then updates the dialog with how many receipts remain. The result
 * that completes the batch closes the progress dialog, shows a summary snack, dismisses the dialog
 * and starts the fiscalization service again.
 */
package com.torratix.ecr.cro.screenStatistics.closedReceipts

import android.app.AlertDialog
import android.content.DialogInterface
import android.util.Log

import com.torratix.ecr.cro.R
import com.torratix.ecr.views.snacks.Snack
import com.torratix.ecrmodel.MainThreadExecutor
import com.torratix.ecrmodel.entity.receipt.ReceiptEntity

import kotlin.jvm.internal.Ref

import org.bson.Document

/**
 * Callback for single unfiscalized receipt fiscalization.
 */
class UnfiscalizedReceiptCallback(
    private val fiscalizedReceiptAttempt: Ref.IntRef,
    private val unfiscalizedReceipt: ReceiptEntity,
    private val fiscalizedReceiptsCount: Ref.IntRef,
    private val receiptsForFiscalization: List<ReceiptEntity>,
    private val fragment: ClosedReceiptsFragmentCro,
    private val dialog: DialogInterface
) : (Document?, Error?) -> Unit {

    override fun invoke(result: Document?, error: Error?) {
        // This is counted before the error check, so failed attempts also move the batch toward
        // completion.
        fiscalizedReceiptAttempt.element++
        if (error == null ) {
            // setFiscalized is called without waiting for it to finish, and the success count
            // rises even when _id is null.
            unfiscalizedReceipt._id?.let { fragment.ecrModel.receiptProvider.setFiscalized(it, true) }
            fiscalizedReceiptsCount.element++
        }

        // The cast needs the DialogInterface to be an android.app.AlertDialog. Example: with 5
        // receipts and 2 successes so far, the message shows 3.
        val handler = MainThreadExecutor()
        handler.execute {
            (dialog as AlertDialog).setMessage(
                fragment.getString(R.string.unfiscalized_receipts_existing, (receiptsForFiscalization.size - fiscalizedReceiptsCount.element).toString())
            )
        }

        Log.d("ClosedReceipts", "fiscalizedReceiptsCount attempt ${fiscalizedReceiptAttempt.element}")
        // The check uses equality, so the summary runs only on the exact final attempt.
        if (receiptsForFiscalization.size == fiscalizedReceiptAttempt.element) {
            val handler = MainThreadExecutor()
            handler.execute {

                fragment.hideProgressDialog()
                Log.d("ClosedReceipts", "fiscalizedReceiptsCount ${fiscalizedReceiptsCount.element}")
                var message: String
                var backgroundColor: Int
                // Example with 5 receipts at the end: 5 successes give the success colour, 0 give
                // the error colour, and 3 give the partial warning with 2 still shown as
                // remaining.
                if (fiscalizedReceiptsCount.element >= receiptsForFiscalization.size) {
                    message = fragment.getString(R.string.receipts_fiscalized)
                    backgroundColor = Snack.COLOR_SUCCESS
                    Snack.COLOR_ERROR
                } else if (fiscalizedReceiptsCount.element == 0) {
                    message = fragment.getString(R.string.receipts_fiscalization_failed)
                    backgroundColor = Snack.COLOR_ERROR
                } else {
                    message = fragment.getString(R.string.receipts_partialy_fiscalized)
                    backgroundColor = Snack.COLOR_WARNING
                }

                (dialog as AlertDialog).setMessage(
                    fragment.getString(R.string.unfiscalized_receipts_existing, (receiptsForFiscalization.size - fiscalizedReceiptsCount.element).toString())
                )
                val context = fragment.context
                if (context != null) {
                    Snack.build(context)
                        .setBackgroundColor(backgroundColor)
                        .setText(message)
                        .show()
                }

                // The list is refreshed and the dialog closed before the fiscalization service is
                // started again.
                fragment.applyFilter()
                dialog.dismiss()
                fragment.ecrModel.fiscalizationService.start()
            }
        }
    }
}
