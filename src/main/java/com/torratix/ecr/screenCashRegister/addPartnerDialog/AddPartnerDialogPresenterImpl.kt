/*
 * Presenter for the add-partner dialog that only stores its view, and setView ignores null,
 * keeping the current view.
 */
package com.torratix.ecr.screenCashRegister.addPartnerDialog

open class AddPartnerDialogPresenterImpl(private var view: AddPartnerDialogView) : AddPartnerDialogPresenter {

    override fun setView(view: AddPartnerDialogView?) {
        view?.run {
            this@AddPartnerDialogPresenterImpl.view = this
        }
    }
}
