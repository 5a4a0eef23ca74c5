/*
 * Presenter for the cash register screen that passes payment-button setup straight to its view.
 */
package com.torratix.ecr.screenCashRegister.cashRegister

import com.torratix.ecrmodel.entity.receipt.ReceiptEntity.Companion.ReceiptType

open class CashRegisterFragmentPresenterImpl(private var view: CashRegisterFragmentView) : CashRegisterFragmentPresenter {

    override fun setupPaymentButtons(documentType: ReceiptType) {
        view.replaceChargeButtonWithSaveProforma(documentType)
    }

    /**
     * A null argument is ignored, so the presenter keeps the view it already holds.
     */
    override fun setView(view: CashRegisterFragmentView?) {
        view?.run {
            this@CashRegisterFragmentPresenterImpl.view = this
        }
    }
}
