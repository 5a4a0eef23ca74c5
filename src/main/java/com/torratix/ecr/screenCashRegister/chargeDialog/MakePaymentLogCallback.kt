/*
 * Logs a saved receipt together with its payment response; a null id is ignored, with no error
 * logged.
 */
package com.torratix.ecr.screenCashRegister.chargeDialog

import android.util.Log

import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.cashRegister.PaymentResponseData

class MakePaymentLogCallback(
    private val paymentResponse: PaymentResponseData
) : (EntityId?) -> Unit {
    override fun invoke(id: EntityId?) {
        if (id != null) {
            Log.d(
                "ChargeDialogFragment",
                "Receipt saved successfully with ID: $id and paymentResponse = $paymentResponse"
            )
        }
    }
}
