/*
 * Declares the operations that the closed electronic receipts screen hands to its presenter:
 * cancelling, bulk deletion, printing copies, setting up pickers and reporting progress. In the
 * shown handlers, cancellation runs in order. cancelActionConfirmed is called after the void step,
 * or directly. onReceiptCancelFinished comes last, from ReceiptCanceledSnackAction, together with
 * a flag saying whether any error occurred.
 */
package com.torratix.ecr.screenStatistics.closedElectronicReceipts

import com.torratix.ecr.BasePresenter
import com.torratix.ecr.screenStatistics.closedReceipts.closedReceiptDetail.ClosedReceiptDetailsDialog
import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.entity.receipt.ReceiptEntity

import java.util.Date

import org.bson.Document

interface ClosedElectronicReceiptsFragmentPresenter : BasePresenter<ClosedElectronicReceiptsFragmentView?> {
    fun cancelReceipt(receiptId: EntityId)
    fun bulkDeleteReceipts(date: Date, filter: Document)
    fun printCopy(receiptEntity: ReceiptEntity, printSignature: Boolean)
    fun initializeSellerPicker()
    fun showDeletingReceipts(count: Int)
    fun hideDeletingReceipts()
    fun setupPrintReceipts()
    fun initializePaymentMethodsPicker()
    fun getClosedReceiptDetailsDialog(): ClosedReceiptDetailsDialog
    fun cancelActionConfirmed(receiptId: EntityId)
    fun setPrintAction(receiptEntity: ReceiptEntity, ecrModel: Model, printSignature: Boolean)
    fun onProgressUpdate(newProgress: Int)
    fun onReceiptCancelFinished(receiptId: EntityId, isError: Boolean, ecrModel: Model)
}
