/*
 * Lists what the charge dialog view provides to its presenter and helpers: the takeaway flag and
 * its setup, running single or split payments, asking for a payment date for a method, and hiding
 * printer-connection progress.
 */
package com.torratix.ecr.screenCashRegister.chargeDialog

import com.torratix.ecr.BaseView
import com.torratix.ecrmodel.cashRegister.PaymentResponseData
import com.torratix.ecrmodel.config.entities.PaymentMethod
import com.torratix.ecrmodel.config.entities.SplitAmountProcessData

interface ChargeDialogFragmentView : BaseView<ChargeDialogFragmentPresenter> {

    /**
     * Get the isTakeaway value
     */
    fun getIsTakeaway(): Boolean

    fun executePayment(paymentMethod: PaymentMethod, paymentResponseData: PaymentResponseData?)

    fun executeSplitAmountPayment(paymentData: List<SplitAmountProcessData>)

    fun configureTakeaway()

    fun showDateOfPaymentDialog(paymentMethod: PaymentMethod)

    fun hidePrinterConnectionProgress()

}
