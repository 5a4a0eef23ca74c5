/*
 * Presenter contract for the closed-receipt detail screen: printing a copy, cancelling a receipt
 * and creating the return-goods dialog, typed to ClosedReceiptDetailsView through BasePresenter.
 */
package com.torratix.ecr.screenStatistics.closedReceipts.closedReceiptDetail

import android.content.Context

import com.torratix.ecr.BasePresenter
import com.torratix.ecr.screenStatistics.returnGoods.ReturnGoods
import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.entity.receipt.ReceiptEntity

interface ClosedReceiptDetailsPresenter : BasePresenter<ClosedReceiptDetailsView?> {
    /**
     * This method takes a Model while printCopy takes a Context; the implementation only reads the
     * application context from the model and delegates to printCopy.
     */
    fun setPrintAction(receiptEntity: ReceiptEntity, ecrModel: Model, printSignature: Boolean)
    fun printCopy(receiptEntity: ReceiptEntity, context: Context, printSignature: Boolean)
    fun cancelReceipt(receiptId: EntityId)
    fun cancelActionConfirmed(receiptId: EntityId)
    fun onReceiptCancelFinished(receiptId: EntityId, isError: Boolean, ecrModel: Model)
    fun getReturnGoodsDialog(): ReturnGoods
}
