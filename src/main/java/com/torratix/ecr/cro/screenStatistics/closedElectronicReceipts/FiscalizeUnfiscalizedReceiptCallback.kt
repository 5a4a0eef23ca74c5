/*
 * Receives one reply in a batch fiscalization, with one instance per receipt. All instances share
 * two IntRef counters: one for attempts and one for successes. Each reply counts an attempt and,
 * on success, marks its receipt and counts a success. The open dialog then shows how many receipts
 * remain, computed as list size minus successes. The reply that brings attempts up to the list
 * size finishes the batch: it hides progress, picks a snack, refreshes the list, dismisses the
 * dialog and restarts the fiscalization service.
 */
package com.torratix.ecr.cro.screenStatistics.closedElectronicReceipts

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
 * The dialog argument is cast to AlertDialog below, so it must be one.
 */
internal class FiscalizeUnfiscalizedReceiptCallback(
    private val fiscalizedReceiptAttempt: Ref.IntRef,
    private val unfiscalizedReceipt: ReceiptEntity,
    private val fiscalizedReceiptsCount: Ref.IntRef,
    private val receiptsForFiscalization: List<ReceiptEntity>,
    private val fragment: ClosedElectronicReceiptsFragmentCro,
    private val dialog: DialogInterface
) : (Document?, Error?) -> Unit {

    override fun invoke(document: Document?, error: Error?) {
        // Attempts are counted before the error check, so failed replies also move the batch
        // toward completion.
        fiscalizedReceiptAttempt.element += 1
        if (error == null) {
            // The success is counted even when _id is null, in which case nothing is marked.
            unfiscalizedReceipt._id?.let { fragment.ecrModel.receiptProvider.setFiscalized(it, true) }
            fiscalizedReceiptsCount.element += 1
        }

        MainThreadExecutor().execute {
            // Fragment.getString throws once the fragment is detached, so the intermediate message
            // update is skipped in that case.
            if (!fragment.isAdded) return@execute
            (dialog as AlertDialog).setMessage(
                fragment.getString(R.string.unfiscalized_receipts_existing,
                (receiptsForFiscalization.size - fiscalizedReceiptsCount.element).toString())
            )
        }

        Log.d("ClosedElectronicReceipts", "fiscalizedReceiptsCount attempt ${fiscalizedReceiptAttempt.element}")
        // Completion needs exact equality, e.g. with 3 receipts it fires on the third reply
        // whatever the outcomes were.
        if (receiptsForFiscalization.size == fiscalizedReceiptAttempt.element) {
            MainThreadExecutor().execute {
                fragment.hideProgressDialog()

                Log.d("ClosedElectronicReceipts", "fiscalizedReceiptsCount ${fiscalizedReceiptsCount.element}")

                var message: String
                var snackColor: Int = Snack.COLOR_ERROR

                (dialog as AlertDialog).setMessage(fragment.getString(R.string.unfiscalized_receipts_existing, (receiptsForFiscalization.size - fiscalizedReceiptsCount.element).toString()))

                // For example, with 5 receipts: 5 successes give a green success snack, 0 give an
                // error, and 3 give a warning for partial fiscalization.
                when {
                    fiscalizedReceiptsCount.element >= receiptsForFiscalization.size -> {
                        message = fragment.getString(R.string.receipts_fiscalized)
                        snackColor = Snack.COLOR_SUCCESS
                    }
                    fiscalizedReceiptsCount.element == 0 -> {
                        message = fragment.getString(R.string.receipts_fiscalization_failed)
                    }
                    else -> {
                        message = fragment.getString(R.string.receipts_partialy_fiscalized)
                        snackColor = Snack.COLOR_WARNING
                    }
                }

                fragment.context?.let {
                    Snack.build(it)
                        .setBackgroundColor(snackColor)
                        .setText(message)
                        .show()
                }
                fragment.applyFilter()
                dialog.dismiss()
                // The fiscalization service is restarted only after the batch finishes and the
                // dialog is closed.
                fragment.ecrModel.fiscalizationService.start()
            }
        }
    }
}
