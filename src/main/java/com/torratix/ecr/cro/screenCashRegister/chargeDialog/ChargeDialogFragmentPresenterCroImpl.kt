/*
 * Routes payment execution for the charge dialog. Bank-transfer payment methods open a
 * date-of-payment dialog on the view instead of paying right away, and every other method goes to
 * the base presenter's payment flow. Firebase token loading is passed to the base class unchanged.
 */
package com.torratix.ecr.cro.screenCashRegister.chargeDialog

import com.torratix.ecr.screenCashRegister.chargeDialog.ChargeDialogFragmentPresenterImpl
import com.torratix.ecr.screenCashRegister.chargeDialog.ChargeDialogFragmentView
import com.torratix.ecrmodel.cashRegister.PaymentResponseData
import com.torratix.ecrmodel.config.entities.PaymentMethod

class ChargeDialogFragmentPresenterCroImpl(val view: ChargeDialogFragmentView
) : ChargeDialogFragmentPresenterImpl(view) {
    override fun executeLoadFirebaseToken(identity: String, callback: (String?) -> Unit) {
        super.executeLoadFirebaseToken(identity, callback)
    }

    override fun executePayment(paymentMethod: PaymentMethod, paymentResponseData: PaymentResponseData?) {
        // The check is an exact, case-sensitive string match. On this branch paymentResponseData
        // is not used.
        if (paymentMethod.type == "Bank transfer") {
            view.showDateOfPaymentDialog(paymentMethod)
        } else
            super.executePayment(paymentMethod, paymentResponseData)
    }
}
