/*
 * Reports how a receipt deletion ended. On success it resets the list and reapplies the filter
 * before showing a success snack. On any error it logs the message and shows it in error color,
 * without refreshing the list.
 */
package com.torratix.ecr.screenStatistics.closedElectronicReceipts

import android.content.Context
import android.util.Log

import com.torratix.ecr.R
import com.torratix.ecr.views.snacks.Snack

/**
 * Callback run when a receipt has been deleted in [ClosedElectronicReceiptsFragment]:
 * refreshes the list on success and shows the result.
 */
internal class ReceiptDeletedSnackAction(
    private val error: Error?,
    private val fragment: ClosedElectronicReceiptsFragment
) : (Context) -> Unit {

    override fun invoke(context: Context) {
        var messageText = ""
        var color = Snack.COLOR_SUCCESS
        if(error==null) {
            fragment.resetList()
            fragment.applyFilter()
            // The success text is read through the fragment's context, so it stays unset if the
            // fragment is detached, while the snack itself is built with the passed context.
            fragment.context?.getString(R.string.receipt_deleted)?.let {
                messageText = it
            }
            color = Snack.COLOR_SUCCESS
        } else {
            Log.e("ClosedElectronicReceipts", error.message.toString())
            error.message?.let {
                messageText = it
            }
            color = Snack.COLOR_ERROR
        }

        Snack.build(context)
                .setBackgroundColor(color)
                .setText(messageText)
                .show()
    }
}
