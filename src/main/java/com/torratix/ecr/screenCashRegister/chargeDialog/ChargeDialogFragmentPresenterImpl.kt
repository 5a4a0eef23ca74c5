/*
 * Implements the charge dialog presenter as a pass-through: payment calls go straight back to the
 * held view, a new adapter is built on every call, and the token lookup answers at once with null.
 */
package com.torratix.ecr.screenCashRegister.chargeDialog

import com.torratix.ecr.screenCashRegister.adapter.PaymentMethodsAdapter
import com.torratix.ecrmodel.cashRegister.PaymentResponseData
import com.torratix.ecrmodel.config.entities.PaymentMethod
import com.torratix.ecrmodel.config.entities.SplitAmountProcessData

open class ChargeDialogFragmentPresenterImpl(
    private var view: ChargeDialogFragmentView
) : ChargeDialogFragmentPresenter {

    override fun setView(view: ChargeDialogFragmentView?) {
        // A null argument is ignored, so the presenter keeps its previous view instead of losing
        // it.
        view?.let { this.view = view }
    }

    override fun setAdapter(): PaymentMethodsAdapter {
        return PaymentMethodsAdapter()
    }

    override fun executeLoadFirebaseToken(identity: String, callback: (String?) -> Unit) {
        callback(null)
    }

    override fun executePayment(paymentMethod: PaymentMethod, paymentResponseData: PaymentResponseData?) {
        view.executePayment(paymentMethod, paymentResponseData)
    }

    override fun executeSplitAmountPayment(paymentData: List<SplitAmountProcessData>) {
        view.executeSplitAmountPayment(paymentData)
    }

}
