/*
 * Screen contract the detail presenter drives: it supplies the Model and string resources, and it
 * receives calls to print, show snack messages, fill the summary and item tabs, and report
 * cancellation results.
 */
package com.torratix.ecr.screenStatistics.closedReceipts.closedReceiptDetail

import android.content.Context

import com.torratix.ecr.BaseView
import com.torratix.ecr.views.tabScreen.TabScreen
import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.entity.receipt.ReceiptEntity

import java.util.ArrayList

interface ClosedReceiptDetailsView : BaseView<ClosedReceiptDetailsPresenter> {

    fun setSummaryOfClosedReceiptScreen(arrayListOfScreens: ArrayList<TabScreen>)

    fun setItemsOfClosedReceiptScreen(arrayListOfScreens: ArrayList<TabScreen>)

    fun printReceiptAction()

    fun printReceipt(receipt: ReceiptEntity, context: Context, printSignature: Boolean)

    fun openCancelReceiptConfirmation()

    fun returnGoods()

    fun getModel(): Model

    fun startReceiptCancellation(receiptId: EntityId)

    /**
     * The presenter leaves out print, so its calls get the default true. error and newReceiptId
     * come unchanged from the provider's completion.
     */
    fun onReceiptCanceled(error: Error?, newReceiptId: EntityId?, currencyCode: String, print: Boolean = true)

    fun getMessageFromResource(stringId: Int): String

    fun showSnackMessage(message: String, color: Int)

    fun sendEmail()

}
