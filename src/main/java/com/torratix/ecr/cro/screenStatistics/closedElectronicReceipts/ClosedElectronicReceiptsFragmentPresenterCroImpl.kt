/*
 * Adapts the shared closed-receipts presenter by returning the CRO receipt detail dialog and by
 * cancelling a closed receipt through the CRO receipt provider. Cancelling first resolves a
 * currency code, then shows progress and passes the provider's callback error and receipt id to
 * the view with that code.
 */
package com.torratix.ecr.cro.screenStatistics.closedElectronicReceipts

import android.util.Log
import com.torratix.ecr.R
import com.torratix.ecr.cro.screenStatistics.closedReceipts.closedReceiptDetail.ClosedReceiptDetailsDialogCro
import com.torratix.ecr.screenStatistics.closedElectronicReceipts.ClosedElectronicReceiptsFragmentPresenterImpl
import com.torratix.ecr.screenStatistics.closedElectronicReceipts.ClosedElectronicReceiptsFragmentView
import com.torratix.ecr.screenStatistics.closedReceipts.closedReceiptDetail.ClosedReceiptDetailsDialog
import com.torratix.ecr.views.snacks.Snack
import com.torratix.ecrmodel.EntityId

class ClosedElectronicReceiptsFragmentPresenterCroImpl(
    val view: ClosedElectronicReceiptsFragmentView
) : ClosedElectronicReceiptsFragmentPresenterImpl(view) {

    override fun getClosedReceiptDetailsDialog(): ClosedReceiptDetailsDialog =
        ClosedReceiptDetailsDialogCro()

    override fun cancelReceipt(receiptId: EntityId) {
        val model = view.model
        val receipt = model.receiptProvider.get(receiptId)
        // Uses the receipt's own currency, falling back to the configured base currency when the
        // receipt is missing or has no code.
        val currencyUsedCode = receipt?.currencyUsedCode ?: model.configService.config.currency.baseCurrencyCode

        // A blank or missing code stops here with an error snack, before any progress dialog is
        // shown.
        if (currencyUsedCode.isNullOrBlank()) {
            Log.e("ClosedReceipts", "Currency code was null")
            val errorMessage = view.getStringFromResource(R.string.error_no_base_currency)
            view.showSnackMessage(errorMessage, Snack.COLOR_ERROR)
            return
        }

        view.showProgressDialog()
        model.receiptProvider.cancelClosedReceiptCro(receiptId) { error, receiptId ->
            Log.e("ClosedReceipts", "cancelReceipt error: $error")
            view.onReceiptCanceled(error, receiptId, currencyUsedCode)
        }
    }
}
