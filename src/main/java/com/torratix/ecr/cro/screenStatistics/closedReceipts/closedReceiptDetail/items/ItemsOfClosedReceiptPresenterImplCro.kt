/*
 * Cancels a closed receipt. It first settles the currency code and stops with an error snack if
 * there is none. Otherwise it shows progress, disables the cancel button and hands the request to
 * the receipt provider, whose callback reports back to the view.
 */
package com.torratix.ecr.cro.screenStatistics.closedReceipts.closedReceiptDetail.items

import android.util.Log

import com.torratix.ecr.R
import com.torratix.ecr.screenStatistics.closedReceipts.closedReceiptDetail.items.ItemsOfClosedReceiptFragmentView
import com.torratix.ecr.screenStatistics.closedReceipts.closedReceiptDetail.items.ItemsOfClosedReceiptPresenterImpl
import com.torratix.ecr.views.snacks.Snack
import com.torratix.ecrmodel.EntityId

class ItemsOfClosedReceiptPresenterImplCro(val view: ItemsOfClosedReceiptFragmentView) : ItemsOfClosedReceiptPresenterImpl(view) {
    override fun cancelReceipt(receiptId: EntityId) {

        val receipt = view.model.receiptProvider.get(receiptId)
        // A missing receipt, or a null code on it, falls back to the configured base currency.
        val currencyCode = receipt?.currencyUsedCode ?: view.model.configService.config.currency.baseCurrencyCode
        if (currencyCode.isNullOrBlank()) {
            val message = "Currency code was null"
            Log.e(ItemsOfClosedReceiptFragmentCro.TAG, message)
            val noCurrencyMessage = view.getStringFromResource(R.string.error_no_base_currency)
            view.showSnackMessage(noCurrencyMessage, Snack.COLOR_ERROR)
            return
        }

        view.showProgressDialog()


        view.setButtonCancelReceiptEnabled(false)
        view.model.receiptProvider.cancelClosedReceiptCro(receiptId) { error, id ->
            Log.e(ItemsOfClosedReceiptFragmentCro.TAG, "cancelReceipt error: $error")
            // The callback passes the requested id, the id it got back and the currency code
            // settled above.
            view.onReceiptCanceled(error, receiptId, id, currencyCode)
        }
    }
}
