package com.torratix.ecr.screenStatistics.closedReceipts

import android.content.Context

import com.torratix.ecr.R
import com.torratix.ecr.utils.NetworkConnection
import com.torratix.ecr.views.snacks.Snack
import com.torratix.ecrmodel.EntityId

/**
 * Handles the result of the check made before cancelling a receipt. `true`
 * starts the void request for [receiptId]; `false` shows an error snack, which
 * says the SoftPOS hash was not confirmed when the device is online and that
 * there is no internet otherwise.
 */
internal class CancelConfirmationHandler(
    private val fragment: ClosedReceiptsFragment,
    private val receiptId: EntityId,
    private val context: Context
) : (Boolean) -> Unit {

    override fun invoke(confirmed: Boolean) {
        if (!confirmed) {
            // A detached fragment counts as offline here.
            if (fragment.context?.let { NetworkConnection.isConnectedToNetwork(it) } == true) {
                val message = fragment.getString(R.string.softpos_hash_not_confirmed)
                fragment.showSnackMessage(message, Snack.COLOR_ERROR)
            } else {
                // Without a context no message is shown, so the refusal passes silently.
                fragment.context?.let { ctx ->
                    val message = ctx.getString(R.string.softpos_no_internet)
                    fragment.showSnackMessage(message, Snack.COLOR_ERROR)
                }
            }
        } else {
            // The void decision is delegated; this handler only gates it on confirmation.
            fragment.tryToSendVoidRequest(
                receiptId,
                VoidPaymentChoiceHandler(fragment, receiptId, context)
            )
        }
    }
}
