/*
 * Handles the answer given when the user confirms cancelling a receipt. When isFiscal is true, it
 * asks the fragment to send the void request and passes a VoidConfirmationHandler to handle the
 * result. Otherwise it only shows an error snack, and which error depends on the network state.
 */
package com.torratix.ecr.screenStatistics.closedElectronicReceipts

import android.content.Context

import com.torratix.ecr.R
import com.torratix.ecr.utils.NetworkConnection
import com.torratix.ecr.views.snacks.Snack
import com.torratix.ecrmodel.EntityId

/**
 * Callback used when the user confirms canceling a receipt: sends the void request,
 * or reports why it can't be sent.
 */

internal class CancelConfirmationHandler(
    private val fragment: ClosedElectronicReceiptsFragment,
    private val receiptId: EntityId,
    private val context: Context
) : (Boolean) -> Unit {
    override fun invoke(isFiscal: Boolean) {
        if (!isFiscal) {
            val isOnline = fragment.context?.let {
                NetworkConnection.isConnectedToNetwork(
                    it
                )
            }
            // isOnline is null when the fragment has no context, and that case takes the else
            // branch. Its own context lookup is then null too, so no snack is shown at all.
            if (isOnline == true) {
                val requestErrorMessage =
                    fragment.getString(R.string.softpos_hash_not_confirmed)
                fragment.showSnackMessage(requestErrorMessage, Snack.COLOR_ERROR)
            } else {
                fragment.context?.let { context ->
                    val requestErrorMessage =
                        context.getString(R.string.softpos_no_internet)
                    fragment.showSnackMessage(
                        requestErrorMessage,
                        Snack.COLOR_ERROR
                    )
                }
            }
        } else {
            fragment.tryToSendVoidRequest(receiptId, VoidConfirmationHandler(fragment, receiptId, context))
        }
    }
}
