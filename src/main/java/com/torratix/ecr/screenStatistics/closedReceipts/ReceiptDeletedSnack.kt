/*
 * Turns a delete result into a success or error snack. Only on success is the list reset and the
 * filter reapplied, before the snack appears.
 */
package com.torratix.ecr.screenStatistics.closedReceipts

import android.content.Context
import android.util.Log

import com.torratix.ecr.R
import com.torratix.ecr.views.snacks.Snack

/**
 * Reports the outcome of a delete-receipt operation and, on success, refreshes
 * the list.
 */
internal class ReceiptDeletedSnack(
    private val error: Error?,
    private val fragment: ClosedReceiptsFragment
) : (Context) -> Unit {

    override fun invoke(snackContext: Context) {
        val colour: Int
        val text: String

        if (error == null) {
            fragment.resetList()
            fragment.applyFilter()
            text = fragment.context?.getString(R.string.receipt_deleted) ?: ""
            colour = Snack.COLOR_SUCCESS
        } else {
            // On failure the list is left as it is, and the error message, or an empty string if
            // it has none, is both logged and shown.
            Log.e("ClosedReceipts", error.message.toString())
            text = error.message ?: ""
            colour = Snack.COLOR_ERROR
        }

        Snack.build(snackContext).setBackgroundColor(colour).setText(text).show()
    }
}
