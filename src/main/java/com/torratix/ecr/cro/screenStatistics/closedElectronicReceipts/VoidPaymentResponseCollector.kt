/*
 * Collects the view model's void payment response flow with collectLatest and suspends while
 * collecting. A response is passed to the callback only when it is non-null and carries
 * additionalData.responseCode. The stored response is cleared after the callback returns. Any
 * other emission is only logged.
 */
package com.torratix.ecr.cro.screenStatistics.closedElectronicReceipts

import android.util.Log
import com.torratix.ecr.cro.screenCashRegister.chargeDialog.PaymentResponseViewModel
import com.torratix.ecrmodel.cashRegister.PaymentResponseData
import kotlinx.coroutines.flow.collectLatest

internal suspend fun collectVoidPaymentResponse(
    paymentResponseViewModel: PaymentResponseViewModel,
    callback: (PaymentResponseData) -> Unit
) {
    paymentResponseViewModel.voidPaymentResponse.collectLatest { response ->
        Log.d("ClosedElectronicReceipts", "Collecting 7Pay response: $response")

        val code = response?.additionalData?.responseCode

        if (response != null && code != null) {
            Log.d("ClosedElectronicReceipts", "7Pay response code: ${code.toInt()}")

            callback(response)
            // The stored response is reset after handling, so the cleared value reaches this block
            // as the no-code branch.
            paymentResponseViewModel.clearVoidPaymentResponse()
            Log.d("ClosedElectronicReceipts", "waitingFor7PayResponse reset to false after handling.")
        } else {
            Log.d("ClosedElectronicReceipts", "No response code in 7Pay response.")
        }
    }
}
