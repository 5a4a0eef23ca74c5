package com.torratix.ecr.screenStatistics.closedReceipts

import android.content.Context

import com.torratix.ecrmodel.EntityId

/**
 * Completion handler for `tryToSendVoidRequest`. `true` means a Void 7Pay
 * transaction has to be executed before the cancel is confirmed; `false` means
 * the cancel of [receiptId] is confirmed right away.
 */
internal class VoidPaymentChoiceHandler(
    private val fragment: ClosedReceiptsFragment,
    private val receiptId: EntityId,
    private val context: Context
) : (Boolean) -> Unit {

    /**
     * Both paths end in cancelActionConfirmed, the void path only after the payment answers with
     * code 0.
     */
    override fun invoke(isVoidingTransaction: Boolean) {
        if (isVoidingTransaction) {
            // The same receipt and context are handed on so the response handler can confirm or
            // report this cancel.
            fragment.executeVoidTransaction7Pay(
                VoidPaymentResponseHandler(fragment, receiptId, context)
            )
        } else {
            fragment.presenter.cancelActionConfirmed(receiptId)
        }
    }
}
