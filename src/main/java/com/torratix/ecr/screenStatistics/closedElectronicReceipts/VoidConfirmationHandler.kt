package com.torratix.ecr.screenStatistics.closedElectronicReceipts

import android.content.Context

import com.torratix.ecrmodel.EntityId

/**
 * Handles the result of the void request sent while confirming a receipt
 * cancellation: runs the void payment transaction or confirms the cancellation directly.
 */

internal class VoidConfirmationHandler(
    private val fragment: ClosedElectronicReceiptsFragment,
    private val receiptId: EntityId,
    private val context: Context
) : (Boolean) -> Unit {
    override fun invoke(confirm: Boolean) {
        if (confirm) {
            // On confirm, the void payment transaction runs first and the cancellation waits for
            // its response; otherwise the receipt is canceled directly.
            fragment.executeVoidTransaction7Pay(VoidPaymentResponseHandler(
                fragment,
                receiptId,
                context
            ))
        } else {
            fragment.presenter.cancelActionConfirmed(receiptId);
        }
    }
}
