package com.torratix.ecr.screenStatistics.closedReceipts

import android.content.Context

import com.torratix.ecr.R
import com.torratix.ecr.views.snacks.Snack
import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.cashRegister.PaymentResponseData

/**
 * Completion handler for the Void 7Pay transaction, invoked with the
 * [PaymentResponseData] (or null). A response code of 0 stores the response on
 * the [fragment] and confirms the cancel of [receiptId]; anything else shows an
 * error snack using [context].
 */
internal class VoidPaymentResponseHandler(
    private val fragment: ClosedReceiptsFragment,
    private val receiptId: EntityId,
    private val context: Context
) : (PaymentResponseData?) -> Unit {

    override fun invoke(data: PaymentResponseData?) {
        // A null response, null additional data or any non-zero code all count as failure.
        if (data?.additionalData?.responseCode == ClosedReceiptsFragment.VOID_TRANSACTION_CONFIRMED) {
            // The response is stored before the cancel is confirmed, so the cancel flow can read
            // it.
            fragment.pendingVoidPaymentResponse = data
            fragment.presenter.cancelActionConfirmed(receiptId)
        } else {
            // Failure only shows a snack; the cancel is not confirmed and the receipt stays as it
            // was.
            val message = context.getString(R.string.receipt_void_error)
            fragment.showSnackMessage(message, Snack.COLOR_ERROR)
        }
    }
}
