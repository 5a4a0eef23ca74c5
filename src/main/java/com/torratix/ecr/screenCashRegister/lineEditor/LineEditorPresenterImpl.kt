package com.torratix.ecr.screenCashRegister.lineEditor

import com.torratix.ecrmodel.config.entities.VAT

/**
 * Presenter for editing the receipt line, retrieves data for the view.
 */
open class LineEditorPresenterImpl(private var view: LineEditorView) : LineEditorPresenter {
    /**
     * Reads the company config through the view's model on every call, so config changes show up.
     */
    override fun isVatPayer(): Boolean? {
        return view.model.configService.config.company.isVatPayer
    }

    /**
     * A null view is ignored and the current view stays attached.
     */
    override fun setView(view: LineEditorView?) {
        if (view != null) {
            this.view = view
        }
    }

    /**
     * Always false here, whatever VAT is given.
     */
    override fun isVatExempt(vat: VAT): Boolean {
        return false
    }


}
