package com.torratix.ecr.screenCashRegister.chargeDialog

import android.util.Log

import com.torratix.ecrmodel.EntityId

/**
 * Callback used to handle log-related processing after saving receipt with paymentResponse = null.
 * Used inside setupPaymentMethods.
 */
internal object SetupPaymentMethodsLogCallback : (EntityId?) -> Unit {
    /**
     * Logs only successful saves; a null id is dropped without any message.
     */
    override fun invoke(id: EntityId?) {
        if (id != null) {
            Log.d("ChargeDialogFragment", "Receipt saved successfully with ID: $id and paymentResponse = null")
        }
    }
}
