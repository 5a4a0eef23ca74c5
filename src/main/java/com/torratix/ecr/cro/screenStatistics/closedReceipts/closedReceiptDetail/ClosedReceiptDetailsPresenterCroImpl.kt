/*
 * Specializes the closed-receipt details presenter to return the Cro return-goods dialog and to
 * cancel a receipt through cancelClosedReceiptCro once a currency code is settled. The callback
 * passes the error, id and that code to the view's onReceiptCanceled. Unlike the list presenter,
 * no progress dialog is shown first.
 */
package com.torratix.ecr.cro.screenStatistics.closedReceipts.closedReceiptDetail

import android.util.Log

import com.torratix.ecr.cro.screenStatistics.returnGoods.ReturnGoodsCro
import com.torratix.ecr.screenStatistics.closedReceipts.closedReceiptDetail.ClosedReceiptDetailsPresenterImpl
import com.torratix.ecr.screenStatistics.closedReceipts.closedReceiptDetail.ClosedReceiptDetailsView
import com.torratix.ecr.screenStatistics.returnGoods.ReturnGoods
import com.torratix.ecr.views.snacks.Snack
import com.torratix.ecrmodel.EntityId
import com.torratix.ecr.R

class ClosedReceiptDetailsPresenterCroImpl(private val view: ClosedReceiptDetailsView) : ClosedReceiptDetailsPresenterImpl(view){

    fun getView(): ClosedReceiptDetailsView = view

    override fun getReturnGoodsDialog(): ReturnGoods {
        return ReturnGoodsCro()
    }

    override fun cancelReceipt(receiptId: EntityId) {
        view.getModel().let { model ->
            // prefer the receipt's own currency, fall back to the configured base currency
            val currencyUsedCode = model.receiptProvider.get(receiptId)?.currencyUsedCode ?: model.configService.config.currency.baseCurrencyCode
            // Only a non-blank code proceeds. A missing receipt with no base currency configured,
            // or an empty code, ends in an error snack with no cancel request.
            if (!currencyUsedCode.isNullOrBlank()) {
                model.receiptProvider.cancelClosedReceiptCro(receiptId) { e, id ->
                    Log.e("ClosedReceiptDetails", "cancelReceipt error: $e")
                    getView().onReceiptCanceled(e, id, currencyUsedCode)
                }
            } else {
                Log.e("ClosedReceiptDetails", "Currency code was null")
                val currencyCodeErrorMessage = getView().getMessageFromResource(R.string.error_no_base_currency)
                view.showSnackMessage(currencyCodeErrorMessage, Snack.COLOR_ERROR)
            }
        }
    }
}
