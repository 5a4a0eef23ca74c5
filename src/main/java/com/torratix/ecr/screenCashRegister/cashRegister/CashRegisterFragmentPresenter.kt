/*
 * Presenter contract for the cash register screen, which adjusts the payment buttons to a receipt
 * type.
 */
package com.torratix.ecr.screenCashRegister.cashRegister

import com.torratix.ecr.BasePresenter
import com.torratix.ecrmodel.entity.receipt.ReceiptEntity.Companion.ReceiptType

interface CashRegisterFragmentPresenter : BasePresenter<CashRegisterFragmentView?> {
    fun setupPaymentButtons(documentType: ReceiptType)
}
