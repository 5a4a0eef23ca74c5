/*
 * Collects the view model's void payment responses and passes each one that has a response code to
 * callback. The function suspends for as long as collection goes on.
 */
package com.torratix.ecr.cro.screenStatistics.closedReceipts

import android.util.Log

import com.torratix.ecr.cro.screenCashRegister.chargeDialog.PaymentResponseViewModel
import com.torratix.ecrmodel.cashRegister.PaymentResponseData

import kotlinx.coroutines.flow.collectLatest

/**
 * Extension function to collect 7Pay response when voiding payments.
 */
suspend fun PaymentResponseViewModel.collectVoidPaymentResponses(
    callback: (PaymentResponseData) -> Unit
) {
    voidPaymentResponse.collectLatest { paymentResponse: PaymentResponseData? ->
        Log.d("ClosedReceipts", "Collecting 7Pay response: $paymentResponse")
        val responseCode = paymentResponse?.additionalData?.responseCode
        // A null response, or one with no additionalData or responseCode, is only logged and is
        // not cleared.
        if (paymentResponse != null && paymentResponse.additionalData != null && responseCode != null) {
            Log.d("ClosedReceipts", "7Pay response code: $responseCode")
            callback.invoke(paymentResponse)
            // The clear happens only after callback returns, so the handler sees the response
            // before it is reset.
            clearVoidPaymentResponse()
            Log.d("ClosedReceipts", "waitingFor7PayResponse reset to false after handling.")
        } else {
            Log.d("ClosedReceipts", "No response code in 7Pay response.")
        }
    }
}
