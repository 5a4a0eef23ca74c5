/*
 * Handles the outcome of the hash check request. A confirmed hash records the payment method and
 * starts the payment with the same JSON that was hashed. A rejected hash or a network error clears
 * the in-progress receipt flag and reports false.
 */
package com.torratix.ecr.cro.screenCashRegister.chargeDialog

import android.util.Log
import com.android.volley.VolleyError
import com.torratix.ecrmodel.config.entities.PaymentMethod

class HashCheckResponseHandler(
    private val cro: ChargeDialogFragmentCro,
    private val paymentMethod: PaymentMethod,
    private val paymentRequestData: String,
    private val callback: (Boolean) -> Unit
) : (Boolean?, String?, VolleyError?) -> Unit {
    
    override fun invoke(isConfirmed: Boolean?, response: String?, error: VolleyError?) {
        // When the fragment is detached the result is dropped, and the callback is not called.
        if (!cro.isAdded) return
        
        when {
            isConfirmed == true -> {
                Log.d("API_RESPONSE", "Hash confirmed: $response")
                cro.paymentMethodLocal = paymentMethod
                cro.startPaymentProcess(paymentRequestData)
                
                // Success is reported only if startPaymentProcess left the fragment waiting for a
                // 7Pay response; otherwise no callback runs here.
                if (cro.waitingFor7PayResponse) {
                    callback(true)
                }
            }
            isConfirmed == false -> {
                Log.d("API_RESPONSE", "Hash not confirmed: $response")
                cro.clearFlagOnMarkedReceipt()
                callback(false)
            }
            // With a null confirmation and no error, no branch runs and the receipt flag stays
            // set.
            error != null -> {
                cro.clearFlagOnMarkedReceipt()
                callback(false)
            }
        }
    }
}
