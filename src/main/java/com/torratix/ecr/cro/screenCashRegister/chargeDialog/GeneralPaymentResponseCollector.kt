/*
 * Hands a general payment response to the fragment only when the fragment is not waiting for a
 * 7Pay response and the data is non-null. The stored 7Pay response is cleared before handling, and
 * the general response is cleared after it.
 */
package com.torratix.ecr.cro.screenCashRegister.chargeDialog

import android.util.Log
import com.torratix.ecrmodel.cashRegister.PaymentResponseData

private const val TAG = "ChargeDialogFragmentCro"

internal class GeneralPaymentResponseCollector(
    private val fragment: ChargeDialogFragmentCro,
    private val paymentResponseViewModel: PaymentResponseViewModel
) {
    suspend fun collect(data: PaymentResponseData?) {
        Log.d(TAG, "Received general payment response: $data")
        if (!fragment.waitingFor7PayResponse && data != null) {
            Log.d(TAG, "Handling general payment response.")
            paymentResponseViewModel.clear7PayResponse()
            fragment.handlePaymentResponse(data)
            paymentResponseViewModel.clearPaymentResponse()
        } else {
            // Also reached when data is null.
            Log.d(TAG, "Skipping general response due to waitingFor7PayResponse flag.")
        }
    }
}
