/*
 * Callbacks the target fragment gets when the payment method dialog is cancelled (no-op by
 * default) or finishes saving.
 */
package com.torratix.ecr.screenSettings.paymentMethods

import com.torratix.ecr.fragments.BaseDialogFragment

interface PaymentMethodDialogDelegate {
    fun onPaymentMethodDialogCanceled() {}
    fun onPaymentMethodDialogComplete(error: Error?, message: String, paymentMethodDialog: BaseDialogFragment?)
}
