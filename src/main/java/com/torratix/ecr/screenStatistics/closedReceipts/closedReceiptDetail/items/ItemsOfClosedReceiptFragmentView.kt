/*
 * Defines what the closed-receipt items screen offers its presenter: access to the Model, control
 * of the progress dialog and cancel button, the cancellation steps, snack messages, string lookup
 * and printing a receipt copy.
 */
package com.torratix.ecr.screenStatistics.closedReceipts.closedReceiptDetail.items

import android.content.Context

import com.torratix.ecr.BaseView
import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.entity.receipt.ReceiptEntity

interface ItemsOfClosedReceiptFragmentView : BaseView<ItemsOfClosedReceiptPresenter> {

    val model: Model

    fun showProgressDialog()
    fun hideProgressDialog()
    fun setButtonCancelReceiptEnabled(show: Boolean)

    fun startReceiptCancellation(receiptId: EntityId)
    /**
     * The presenter calls this from the cancellation callback with the currency code it resolved,
     * which is never null or blank at that point.
     */
    fun onReceiptCanceled(e: Error?, receiptId: EntityId, newReceiptId: EntityId?, currencyUsedCode: String)

    fun showSnackMessage(msg: String, color: Int)
    fun getStringFromResource(id: Int): String

    fun printCopy(receiptEntity: ReceiptEntity, context: Context, printSignatureLines : Boolean = false)

}
