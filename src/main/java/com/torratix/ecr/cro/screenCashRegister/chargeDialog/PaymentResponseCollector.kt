/*
 * Handles each 7Pay payment response that is collected from the view model. A response without a
 * response code is only logged and leaves waitingFor7PayResponse untouched. When a code is
 * present, the response is passed to the callback, both stored responses are cleared in the model,
 * and the waiting flag is reset.
 */
package com.torratix.ecr.cro.screenCashRegister.chargeDialog

import android.util.Log
import com.torratix.ecrmodel.cashRegister.PaymentResponseData
import kotlinx.coroutines.CoroutineScope

class PaymentResponseCollector(
    private val scope: CoroutineScope,
    private val callback: (PaymentResponseData) -> Unit,
    private val model: PaymentResponseViewModel,
    private val cro: ChargeDialogFragmentCro
) : suspend (PaymentResponseData) -> Unit {

    override suspend fun invoke(response: PaymentResponseData) {
        Log.d("ChargeDialogFragmentCro", "Collecting 7Pay response: $response") // Log the entire response

        response.additionalData?.responseCode?.let { responseCode ->
            Log.d("ChargeDialogFragmentCro", "7Pay response code: $responseCode")

            // Code 0 is logged as approved and any other code as declined. Both branches pass the
            // response to the callback before clearing the stored 7Pay response.
            if (responseCode == 0) {
                Log.d("ChargeDialogFragmentCro", "7Pay response approved.")
                callback(response)
                model.clear7PayResponse()
            } else {
                Log.d("ChargeDialogFragmentCro", "7Pay response declined.")
                callback(response)
                model.clear7PayResponse()
            }

            model.clearPaymentResponse()
            // This ends the wait that HashCheckResponseHandler checks after starting the payment.
            cro.waitingFor7PayResponse = false

            Log.d("ChargeDialogFragmentCro", "waitingFor7PayResponse reset to false after handling.")
        } ?: Log.d("ChargeDialogFragmentCro", "No response code in 7Pay response.")
    }
}
