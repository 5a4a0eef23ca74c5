/*
 * Declares the line editor presenter contract, which answers VAT payer and VAT exemption
 * questions.
 */
package com.torratix.ecr.screenCashRegister.lineEditor

import com.torratix.ecr.BasePresenter
import com.torratix.ecrmodel.config.entities.VAT

interface LineEditorPresenter : BasePresenter<LineEditorView?> {
    fun isVatPayer() : Boolean?
    fun isVatExempt(vat: VAT): Boolean
}
