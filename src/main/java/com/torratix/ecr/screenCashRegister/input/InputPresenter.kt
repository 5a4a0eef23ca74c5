/*
 * Asks whether the company pays VAT, which may be null, and whether a given VAT is exempt.
 */
package com.torratix.ecr.screenCashRegister.input

import com.torratix.ecr.BasePresenter
import com.torratix.ecrmodel.config.entities.VAT

interface InputPresenter : BasePresenter<InputView?> {
    fun isVatPayer(): Boolean?
    fun isVatExempt(vat: VAT): Boolean
}
