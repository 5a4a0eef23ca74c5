/*
 * Defines what the charge dialog's presenter offers its view: a payment-method adapter, a token
 * lookup for an identity delivered through a callback, and forwarding of single or split payments.
 * Its view type parameter is nullable, so setView may be handed null.
 */
package com.torratix.ecr.screenCashRegister.chargeDialog

import com.torratix.ecr.BasePresenter
import com.torratix.ecr.screenCashRegister.adapter.PaymentMethodsAdapter
import com.torratix.ecrmodel.cashRegister.PaymentResponseData
import com.torratix.ecrmodel.config.entities.PaymentMethod
import com.torratix.ecrmodel.config.entities.SplitAmountProcessData

interface ChargeDialogFragmentPresenter : BasePresenter<ChargeDialogFragmentView?> {

    /**
     * Set an adapter
     */
    fun setAdapter(): PaymentMethodsAdapter

    /**
     * Load Firebase token
     */
    fun executeLoadFirebaseToken(identity: String, callback: (String?) -> Unit)

    /**
     * Execute Payment
     */
    fun executePayment(paymentMethod: PaymentMethod, paymentResponseData: PaymentResponseData?)

    /**
     * Execute split amount payment
     */
    fun executeSplitAmountPayment(paymentData: List<SplitAmountProcessData>)

}
