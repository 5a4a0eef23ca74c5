/*
 * Drives the detail screen by forwarding most calls to the held view: printing runs
 * setPrintAction, then printCopy, then view.printReceipt, and a confirmed cancel asks the view to
 * start it. cancelReceipt holds the real logic: it picks a currency code, asks the receipt
 * provider to cancel, and hands the result back to the view.
 */
package com.torratix.ecr.screenStatistics.closedReceipts.closedReceiptDetail

import android.content.Context
import android.util.Log

import com.torratix.ecr.R
import com.torratix.ecr.screenStatistics.returnGoods.ReturnGoods
import com.torratix.ecr.views.snacks.Snack
import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.entity.receipt.ReceiptEntity

open class ClosedReceiptDetailsPresenterImpl (private var view: ClosedReceiptDetailsView) : ClosedReceiptDetailsPresenter {

    override fun getReturnGoodsDialog(): ReturnGoods {
        return ReturnGoods()
    }

    override fun cancelActionConfirmed(receiptId: EntityId) {
        view.startReceiptCancellation(receiptId)
    }

    override fun setView(view: ClosedReceiptDetailsView?) {
        // A null argument is ignored, so the previous view stays in use.
        view?.let { this.view = it }
    }

    override fun setPrintAction(receiptEntity: ReceiptEntity, ecrModel: Model, printSignature: Boolean) {
        printCopy(receiptEntity, ecrModel.applicationContext, printSignature)
    }

    override fun printCopy(receiptEntity: ReceiptEntity, context: Context, printSignature: Boolean) {
        view.printReceipt(receiptEntity, context, printSignature)
    }

    override fun cancelReceipt(receiptId: EntityId) {
        val model = view.getModel()
        val receipt = model.receiptProvider.get(receiptId)
        // the receipt's own currency wins, the configured base currency is the fallback
        val baseCurrencyCode = (receipt?.currencyUsedCode ?: model.configService.config.currency.baseCurrencyCode)
        // Only a null receipt code falls back to the base currency. A receipt whose code is
        // non-null but blank still lands in the error branch, and the provider is never called.
        if (baseCurrencyCode?.isNotBlank() == true) {
            // The completion passes the error and new receipt id straight to the view, together
            // with the currency code chosen above.
            model.receiptProvider.cancelClosedReceipt(
                receiptId,
                completion = { error, newReceiptId ->
                    Log.e("ClosedReceiptDetails", "cancelReceipt error: $error")
                    view.onReceiptCanceled(error, newReceiptId, baseCurrencyCode)
                }
            )
        } else {
            Log.e("ClosedReceiptDetails", "Currency code was null")
            val message = view.getMessageFromResource(R.string.error_no_base_currency)
            view.showSnackMessage(message, Snack.COLOR_ERROR)
        }
    }

    override fun onReceiptCancelFinished(receiptId: EntityId, isError: Boolean, ecrModel: Model) {
    }
}
