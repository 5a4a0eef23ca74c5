/*
 * Presenter for the order screen that passes proforma, line-editor and payment requests on to the
 * view it holds, and creates a ReceiptViewModel and a SplitBill itself. The view comes from the
 * constructor and can be replaced through setView, which ignores null.
 */
package com.torratix.ecr.screenCashRegister.cashRegister

import com.torratix.ecr.MainActivity
import com.torratix.ecr.payment.ReceiptViewModel
import com.torratix.ecr.screenCashRegister.splitBill.SplitBill
import com.torratix.ecr.views.ListPopupMenu
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.entity.receipt.ReceiptEntity
import com.torratix.ecrmodel.entity.receiptline.ReceiptLineEntity

open class OrderFragmentPresenterImpl(private var view: OrderFragmentView) : OrderFragmentPresenter {

    /**
     * Builds a new view model on each call, and nothing is cached.
     */
    override fun getReceiptViewModel(activity: MainActivity, model: Model): ReceiptViewModel =
        ReceiptViewModel(activity, model)

    override fun enterProformaMode() {
        view.enterProformaMode()
    }

    /**
     * An override cannot redeclare the default, so the false default comes from the interface.
     */
    override fun finishProformaInvoice(printProforma: Boolean) {
        view.finishProforma(printProforma)
    }

    override fun addProformaItems(popupMenu: ListPopupMenu, receiptLineEntities: List<ReceiptLineEntity>) {
        view.addProformaItems(popupMenu, receiptLineEntities)
    }

    /**
     * The getter makes a new SplitBill on every access, so two reads give two different dialogs.
     */
    override val splitBillDialog: SplitBill
        get() {
            return SplitBill()
        }

    override fun openLineEditor(receiptLineEntity: ReceiptLineEntity) {
        view.openLineEditorFragment(receiptLineEntity)
    }

    override fun triggerStandardPayment(receipt: ReceiptEntity) {
        view.triggerStandardPayment(receipt)
    }

    override fun prepareUiForPayment() {
        view.prepareUiForPayment()
    }

    override fun setView(view: OrderFragmentView?) {
        view?.run {
            this@OrderFragmentPresenterImpl.view = this
        }
    }
}
