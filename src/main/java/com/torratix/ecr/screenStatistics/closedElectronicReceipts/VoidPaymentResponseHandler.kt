/*
 * Checks the result of the void payment transaction, then either completes the receipt
 * cancellation or shows a void error snack.
 */
package com.torratix.ecr.screenStatistics.closedElectronicReceipts

import android.content.Context

import com.torratix.ecr.R
import com.torratix.ecr.screenStatistics.closedReceipts.ClosedReceiptsFragment
import com.torratix.ecr.views.snacks.Snack
import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.cashRegister.PaymentResponseData

/**
 * Handles the response of the void payment transaction started while confirming
 * a receipt cancellation; a response code of 0 confirms the cancellation.
 */

internal class VoidPaymentResponseHandler(
    private val fragment: ClosedElectronicReceiptsFragment,
    private val receiptId: EntityId,
    private val context: Context
) : (PaymentResponseData?) -> Unit {
    override fun invoke(paymentResponse: PaymentResponseData?) {
        // Only a response whose additionalData response code equals VOID_TRANSACTION_CONFIRMED
        // goes ahead. A null response, null additionalData or null code all lead to the error
        // snack.
        if (paymentResponse != null && paymentResponse.additionalData?.responseCode != null && paymentResponse.additionalData?.responseCode == ClosedReceiptsFragment.VOID_TRANSACTION_CONFIRMED) {
            // The response is stored on the fragment before cancelActionConfirmed is called, so it
            // is already set for the cancellation that follows.
            fragment.pendingVoidPaymentResponse = paymentResponse
            fragment.presenter.cancelActionConfirmed(receiptId);
        } else {
            val requestErrorMessage = context.getString(R.string.receipt_void_error)
            fragment.showSnackMessage(requestErrorMessage, Snack.COLOR_ERROR)
        }
    }
}
