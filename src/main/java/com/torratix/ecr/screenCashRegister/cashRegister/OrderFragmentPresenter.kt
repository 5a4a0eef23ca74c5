/*
 * Presenter contract for the order screen. It builds the receipt view model, drives proforma mode
 * and its items, and supplies the split bill dialog. It also asks the view to open the line
 * editor, start a standard payment and prepare the UI for payment. finishProformaInvoice defaults
 * to not printing.
 */
package com.torratix.ecr.screenCashRegister.cashRegister

import com.torratix.ecr.BasePresenter
import com.torratix.ecr.MainActivity
import com.torratix.ecr.payment.ReceiptViewModel
import com.torratix.ecr.screenCashRegister.splitBill.SplitBill
import com.torratix.ecr.views.ListPopupMenu
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.entity.receipt.ReceiptEntity
import com.torratix.ecrmodel.entity.receiptline.ReceiptLineEntity

interface OrderFragmentPresenter : BasePresenter<OrderFragmentView?> {

    fun getReceiptViewModel(activity: MainActivity, model: Model): ReceiptViewModel

    fun enterProformaMode()

    fun finishProformaInvoice(printProforma: Boolean = false)

    fun addProformaItems(popupMenu: ListPopupMenu, receiptLineEntities: List<ReceiptLineEntity>)

    val splitBillDialog: SplitBill

    fun openLineEditor(receiptLineEntity: ReceiptLineEntity)

    fun triggerStandardPayment(receiptRefresh: ReceiptEntity)

    fun prepareUiForPayment()
}
