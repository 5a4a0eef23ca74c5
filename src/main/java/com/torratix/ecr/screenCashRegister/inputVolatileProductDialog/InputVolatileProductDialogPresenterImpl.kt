/*
 * Presenter that reads VAT-payer status from the view's model and relays the weighted hint back to
 * the view.
 */
package com.torratix.ecr.screenCashRegister.inputVolatileProductDialog

class InputVolatileProductDialogPresenterImpl(private var view: InputVolatileProductDialogView) :
    InputVolatileProductDialogPresenter {
    override fun isVatPayer(): Boolean {
        // A null isVatPayer flag counts as false.
        return view.getModel().configService.config.company.isVatPayer == true
    }

    override fun changeWeightedProductHint(weighted: Boolean) {
        view.changeWeightedProductHint(weighted)
    }

    override fun setView(view: InputVolatileProductDialogView?) {
        // A null view is ignored, keeping the previous one.
        view?.let {
            this.view = it
        }
    }
}
