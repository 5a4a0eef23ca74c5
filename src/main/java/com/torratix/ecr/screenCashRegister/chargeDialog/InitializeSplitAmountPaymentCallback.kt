/*
 * Handles the terminal's answer when a split-amount payment starts. It stores the response on the
 * receipt and saves it, then branches on the response code. Success continues the split, either
 * after a PIN prompt or at once. Failure prints a failed-payment receipt and closes the dialog.
 * With a null receipt, nothing happens.
 */
package com.torratix.ecr.screenCashRegister.chargeDialog

import android.util.Log

import com.torratix.ecr.MainActivity
import com.torratix.ecr.print.PrintingBroadcasts
import com.torratix.ecrmodel.cashRegister.PaymentResponseData
import com.torratix.ecrmodel.config.entities.SplitAmountProcessData
import com.torratix.ecrmodel.entity.receipt.ReceiptEntity
import com.torratix.ecrmodel.utils.Const

class InitializeSplitAmountPaymentCallback(
    private val receipt: ReceiptEntity?,
    private val chargeDialogFragment: ChargeDialogFragment,
    private val paymentData: List<SplitAmountProcessData>
) : (PaymentResponseData?) -> Unit {

    override fun invoke(paymentResponse: PaymentResponseData?) {
        receipt?.apply {
            paymentResponseData = paymentResponse

            paymentResponse?.let {
                // The save runs only when a response exists, and its result is only logged; the
                // steps below go on without checking it.
                chargeDialogFragment.ecrModel.receiptProvider.setPaymentResponseData(this, it) { id ->
                    if (id != null) {
                        Log.d("ChargeDialogFragment", "Receipt saved successfully with ID: $id")
                    } else {
                        Log.e("ChargeDialogFragment", "Failed to save receipt")
                    }
                }
            }

            // A null response or missing additional data counts as failure, since only an exact
            // code of 0 takes the success path.
            if (paymentResponse?.additionalData?.responseCode == 0) {
                if (chargeDialogFragment.ecrModel.configService.config.businessOptions.loginBeforePrintingEnable == true) {
                    chargeDialogFragment.showPinSplitAmount(paymentData)
                } else {
                    chargeDialogFragment.presenter.executeSplitAmountPayment(paymentData)
                    chargeDialogFragment.dismissChargeDialog(this)
                }
            } else {
                // Without an attached context nothing is printed, but the dialog is still
                // dismissed below.
                val context = chargeDialogFragment.context
                if (context != null) {
                    val mainActivity = chargeDialogFragment.activity as? MainActivity
                    mainActivity?.registerPrintReceiver()
                    // The receipt's own id selects what to print, and the currency falls back to
                    // euro when none was chosen.
                    _id?.let { id ->
                        PrintingBroadcasts.print7PayFailedReceipt(
                            context,
                            id,
                            chargeDialogFragment.chosenCurrency?.code ?: Const.Currencies.EURO.code
                        )
                    }
                }
                chargeDialogFragment.dismissChargeDialog(this)
            }
        }
    }
}
