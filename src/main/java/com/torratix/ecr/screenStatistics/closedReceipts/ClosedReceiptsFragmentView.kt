/*
 * Contract that the closed receipts presenter drives. It supplies the Model and localized strings,
 * shows progress and snack feedback, and receives the results of cancellation, deletion and
 * printing so the screen can update.
 */
package com.torratix.ecr.screenStatistics.closedReceipts

import com.torratix.ecr.BaseView
import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.entity.receipt.ReceiptEntity

interface ClosedReceiptsFragmentView : BaseView<ClosedReceiptsFragmentPresenter> {
    fun getModel(): Model
    fun getClosedReceiptsDataTable(): ClosedReceiptsDataTable?
    fun showProgressDialog()
    fun hideProgressDialog()
    /**
     * The presenter passes here the number of receipts it is about to delete.
     */
    fun showProgressDialogHorizontal(progress: Int)
    fun hideProgressDialogHorizontal()
    fun onProgressUpdate(newProgress: Int)
    fun printCopy(receiptEntity: ReceiptEntity, printSignature: Boolean)
    fun resendEInvoice(receiptEntity: ReceiptEntity)
    fun openReceiptDetails(id: EntityId)
    fun openReturnGoods(id: EntityId)
    fun startReceiptCancellation(receiptId: EntityId)
    /**
     * print defaults to true, so callers that omit it, such as the presenter's cancelReceipt, pass
     * true.
     */
    fun onReceiptCanceled(error: Error?, newReceiptId: EntityId?, currencyCode: String, print: Boolean = true)
    /**
     * The presenter calls this only with a non-null error; a successful bulk deletion ends in
     * applyFilter instead.
     */
    fun onReceiptDeleted(error: Error?)
    fun setupPrintReceipts()
    fun printReceiptAction(receiptEntity: ReceiptEntity)
    fun applyFilter()
    fun applyClosedReceiptFilter()
    fun getStringFromResource(stringId: Int): String
    fun updateData()
    fun initializeSellerPicker()
    fun initializePaymentMethodsPicker()
    fun showSnackMessage(message: String, color: Int)

}
