/*
 * View contract for the cash register screen, which swaps the charge button for saving a proforma,
 * depending on the receipt type.
 */
package com.torratix.ecr.screenCashRegister.cashRegister

import com.torratix.ecr.BaseView
import com.torratix.ecrmodel.entity.receipt.ReceiptEntity.Companion.ReceiptType

interface CashRegisterFragmentView : BaseView<CashRegisterFragmentPresenter> {
    fun replaceChargeButtonWithSaveProforma(documentType: ReceiptType)
}
