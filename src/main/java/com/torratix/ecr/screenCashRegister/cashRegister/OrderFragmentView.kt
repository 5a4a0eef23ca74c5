/*
 * Declares what the order screen exposes to its presenter: the model, the action button and the
 * menu items disabled at start. It also covers commands that open dialogs and editors, fill and
 * wire proforma popup menus, and drive payment and proforma flows.
 */
package com.torratix.ecr.screenCashRegister.cashRegister

import com.torratix.ecr.BaseView
import com.torratix.ecr.views.ListPopupMenu
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.entity.receipt.ReceiptEntity
import com.torratix.ecrmodel.entity.receiptline.ReceiptLineEntity
import com.google.android.material.button.MaterialButton

interface OrderFragmentView: BaseView<OrderFragmentPresenter> {

    fun getModel(): Model
    /**
     * The result may be null, so callers must handle a screen without the button.
     */
    fun getActionButtons(): MaterialButton?
    fun getListDisabledMenuItemsOnStart(): List<Int>

    fun showAddPartnerDialog()
    fun addProformaItems(popupMenu: ListPopupMenu, receiptLineEntities: List<ReceiptLineEntity>)
    fun setPopupMenuClickListener(popupMenu: ListPopupMenu, receiptLineEntities: List<ReceiptLineEntity>)
    fun openLineEditorFragment(receiptLineEntity: ReceiptLineEntity)
    fun showChargeDialog()
    fun triggerStandardPayment(receipt: ReceiptEntity)
    fun prepareUiForPayment()
    fun enterProformaMode()
    /**
     * printProforma defaults to false, so a call without the argument finishes the proforma
     * without asking for a print.
     */
    fun finishProforma(printProforma: Boolean = false)
}
