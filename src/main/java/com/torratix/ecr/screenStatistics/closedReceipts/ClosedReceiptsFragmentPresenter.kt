/*
 * Declares the operations the closed-receipts screen asks of its presenter: printing copies,
 * cancelling receipts, picker setup, bulk deletion with progress reporting, and opening the
 * receipt-detail dialog.
 */
package com.torratix.ecr.screenStatistics.closedReceipts

import com.torratix.ecr.BasePresenter
import com.torratix.ecr.screenStatistics.closedReceipts.closedReceiptDetail.ClosedReceiptDetailsDialog
import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.entity.receipt.ReceiptEntity

import java.util.Date

import org.bson.Document

interface ClosedReceiptsFragmentPresenter : BasePresenter<ClosedReceiptsFragmentView?> {
    fun setupPrintReceipts()
    fun setPrintAction(receiptEntity: ReceiptEntity, ecrModel: Model, printSignature: Boolean)
    fun cancelReceipt(receiptId: EntityId)
    /**
     * ReceiptCanceledSnack calls this only when a new receipt id exists, passing isError true for
     * any non-null result, fiscalization warnings included.
     */
    fun onReceiptCancelFinished(receiptId: EntityId, isError: Boolean, ecrModel: Model)
    fun initializePaymentMethodsPicker()
    fun initializeSellerPicker()
    fun printCopy(receiptEntity: ReceiptEntity, printSignature: Boolean)
    fun showDeletingReceipts(count: Int)
    fun onProgressUpdate(newProgress: Int)
    fun bulkDeleteReceipts(date: Date, filter: Document)
    fun hideDeletingReceipts()
    /**
     * Reached from VoidPaymentChoiceHandler when no void transaction is needed, or from
     * VoidPaymentResponseHandler after a confirmed void response.
     */
    fun cancelActionConfirmed(receiptId: EntityId)
    fun getClosedReceiptDetailsDialog(): ClosedReceiptDetailsDialog
}
