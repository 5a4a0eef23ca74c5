/*
 * Implements the items presenter by forwarding work to its view. A confirmed cancel asks the view
 * to start cancellation. cancelReceipt resolves a currency code, cancels the receipt through the
 * model's receipt provider, and hands the result back to the view. setView replaces the view the
 * presenter holds.
 */
package com.torratix.ecr.screenStatistics.closedReceipts.closedReceiptDetail.items

import android.util.Log

import com.torratix.ecr.R
import com.torratix.ecr.views.snacks.Snack
import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.Model

open class ItemsOfClosedReceiptPresenterImpl(private var view: ItemsOfClosedReceiptFragmentView)
    : ItemsOfClosedReceiptPresenter {


    override fun showCancelButton(show: Boolean): Boolean {
        return show
    }

    override fun onReceiptCancelFinished(receiptId: EntityId, isError: Boolean, ecrModel: Model) {
    }

    override fun cancelActionConfirmed(receiptId: EntityId) {
        view.startReceiptCancellation(receiptId)
    }

    override fun cancelReceipt(receiptId: EntityId) {
        val ecrModel = view.model

        val closedReceiptEntity = ecrModel.receiptProvider.get(receiptId)

        /**
         * If null get app's currency
         */
        val currencyUsedCode = closedReceiptEntity?.currencyUsedCode
            ?: ecrModel.configService.config.currency.baseCurrencyCode

        // Cancellation starts only with a non-blank code; otherwise the user gets an error snack
        // and the button state is left as it was.
        if (currencyUsedCode != null && !currencyUsedCode.isNullOrBlank()) {
            view.showProgressDialog()
            // The button is disabled before the asynchronous call, and this presenter never
            // re-enables it, so that is left to the view's handling of the result.
            view.setButtonCancelReceiptEnabled(false)
            ecrModel.receiptProvider.cancelClosedReceipt(receiptId) { e, newReceiptId ->
                Log.e("ClosedReceiptDetail", "cancelReceipt error: $e")
                // Passes along the currency code captured before the call, not one read after the
                // cancellation.
                view.onReceiptCanceled(e, receiptId, newReceiptId, currencyUsedCode)
            }
        } else {
            Log.e("ClosedReceiptDetail", "Currency code was null")
            val msg = view.getStringFromResource(R.string.error_no_base_currency)
            view.showSnackMessage(msg, Snack.COLOR_ERROR)
        }
    }

    /** BasePresenter overrides */
    override fun setView(view: ItemsOfClosedReceiptFragmentView?) {
        // A null view is ignored, so the presenter keeps the last non-null view it was given.
        if (view != null)
            this.view = view
    }



}
