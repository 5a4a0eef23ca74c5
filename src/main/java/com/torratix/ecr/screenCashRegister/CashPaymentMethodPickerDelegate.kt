/*
 * Receives the payment method chosen in the cash payment picker dialog.
 */
package com.torratix.ecr.screenCashRegister

import com.torratix.ecrmodel.config.entities.PaymentMethod

interface CashPaymentMethodPickerDelegate {
    fun cashPaymentPickComplete(paymentMethod: PaymentMethod)
}
