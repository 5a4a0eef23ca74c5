/*
 * Specializes the closed-receipts list presenter. It supplies the Cro detail dialog and replaces
 * receipt cancellation with a path that first settles a currency code, then shows a progress
 * dialog and calls cancelClosedReceiptCro. The result goes back to the view through
 * onReceiptCanceled along with that code. When no usable code is found, no cancellation request is
 * made and an error snack is shown instead.
 */
package com.torratix.ecr.cro.screenStatistics.closedReceipts

import android.util.Log

import com.torratix.ecr.cro.screenStatistics.closedReceipts.closedReceiptDetail.ClosedReceiptDetailsDialogCro
import com.torratix.ecr.screenStatistics.closedReceipts.ClosedReceiptsFragmentPresenterImpl
import com.torratix.ecr.screenStatistics.closedReceipts.ClosedReceiptsFragmentView
import com.torratix.ecr.screenStatistics.closedReceipts.closedReceiptDetail.ClosedReceiptDetailsDialog
import com.torratix.ecr.views.snacks.Snack
import com.torratix.ecrmodel.EntityId
import com.torratix.ecr.R

class ClosedReceiptsFragmentPresenterCroImpl(private val view: ClosedReceiptsFragmentView): ClosedReceiptsFragmentPresenterImpl(view)  {

    fun getView(): ClosedReceiptsFragmentView = view

    override fun getClosedReceiptDetailsDialog(): ClosedReceiptDetailsDialog {
        return ClosedReceiptDetailsDialogCro()
    }

    override fun cancelReceipt(receiptId: EntityId) {
        view.getModel().let { model ->
            // prefer the receipt's own currency, fall back to the configured base currency
            val currencyUsedCode = model.receiptProvider.get(receiptId)?.currencyUsedCode ?: model.configService.config.currency.baseCurrencyCode
            // A blank but non-null currency on the receipt, such as " ", is not replaced by the
            // base currency because the elvis only reacts to null, so it lands in the error branch
            // below.
            if (!currencyUsedCode.isNullOrBlank()) {
                view.showProgressDialog()
                model.receiptProvider.cancelClosedReceiptCro(receiptId) { e, id ->
                    Log.e("ClosedReceipts", "cancelReceipt error: $e")
                    getView().onReceiptCanceled(e, id, currencyUsedCode)
                }
            } else {
                Log.e("ClosedReceipts", "Currency code was null")
                val currencyCodeErrorMessage = getView().getStringFromResource(R.string.error_no_base_currency)
                view.showSnackMessage(currencyCodeErrorMessage, Snack.COLOR_ERROR)
            }
        }
    }
}
