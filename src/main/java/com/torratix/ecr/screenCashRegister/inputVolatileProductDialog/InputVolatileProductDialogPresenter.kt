/*
 * Presenter contract the dialog uses for VAT-payer status and the weight hint.
 */
package com.torratix.ecr.screenCashRegister.inputVolatileProductDialog

import com.torratix.ecr.BasePresenter

interface InputVolatileProductDialogPresenter: BasePresenter<InputVolatileProductDialogView?> {
    fun isVatPayer(): Boolean
    fun changeWeightedProductHint(weighted: Boolean)
}
