/*
 * Defines what the closed electronic receipts screen offers its presenter. Through it the
 * presenter reads the shared model, shows progress dialogs and snack messages, resolves strings,
 * starts printing, reapplies the filter and receives the results of cancellation and deletion.
 */
package com.torratix.ecr.screenStatistics.closedElectronicReceipts

import com.torratix.ecr.BaseView
import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.entity.receipt.ReceiptEntity

interface ClosedElectronicReceiptsFragmentView : BaseView<ClosedElectronicReceiptsFragmentPresenter> {

    val model : Model

    fun showProgressDialog()
    fun hideProgressDialog()
    fun updateData()
    fun printCopy(receiptEntity : ReceiptEntity, printSignature: Boolean)
    fun printReceiptAction(receiptEntity : ReceiptEntity)
    fun resendEInvoice(receiptEntity : ReceiptEntity)
    fun applyFilter()
    fun getStringFromResource(stringId: Int) : String
    fun showSnackMessage(message: String,
                         color: Int)

    fun startReceiptCancellation(receiptId: EntityId)
    /**
     * The presenter passes error, new id and currency but not print, so cancellation results there
     * use the default of true.
     */
    fun onReceiptCanceled(
        error: Error?,
        newReceiptId: EntityId?,
        currencyCode: String,
        print: Boolean = true
    )

    fun applyClosedReceiptFilter()
    fun setupPrintReceipts()
    fun openReturnGoods(id: EntityId)
    fun openReceiptDetails(id: EntityId)
    fun initializeSellerPicker()
    fun initializePaymentMethodsPicker()
    fun showProgressDialogHorizontal(progress: Int)
    fun hideProgressDialogHorizontal()
    fun onProgressUpdate(newProgress: Int)
    val closedReceiptsDataTable : ClosedElectronicReceiptsDataTable?
    fun onReceiptDeleted( error: Error? )
}
