/*
 * Answers the VAT-payer question from the view model's company configuration and treats no VAT as
 * exempt, so the exempt reason field never appears.
 */
package com.torratix.ecr.screenCashRegister.input

import com.torratix.ecrmodel.config.entities.VAT

open class InputPresenterImpl(private var view: InputView) : InputPresenter {

    override fun isVatPayer(): Boolean? {
        return view.model.configService.config.company.isVatPayer
    }

    override fun setView(view: InputView?) {
        // A null view is ignored, so the presenter keeps its previous view.
        view?.let { this.view = it }
    }

    override fun isVatExempt(vat: VAT): Boolean {
        return false
    }
}
