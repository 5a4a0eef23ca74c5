/*
 * Receives a payment outcome as a success flag together with the method used.
 */
package com.torratix.ecr.screenCashRegister.chargeDialog

import com.torratix.ecrmodel.config.entities.PaymentMethod

interface PaymentResponseHandler {
    fun onPaymentResponseReceived(paymentResponse: Boolean, paymentMethod: PaymentMethod)
}
