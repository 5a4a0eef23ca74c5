/*
 * Runs after a receipt with a payment response is saved and decides how the charge dialog ends. A
 * failed save only logs an error and leaves the dialog open. For a saved receipt, a response code
 * other than 0 reports an errored payment to the target fragment and prints a failed receipt. Code
 * 0 reports a normal payment unless the split flag is set. Either of these paths dismisses the
 * dialog.
 */
package com.torratix.ecr.screenCashRegister.chargeDialog

import android.util.Log

import com.torratix.ecr.MainActivity
import com.torratix.ecr.print.PrintingBroadcasts
import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.cashRegister.PaymentResponseData
import com.torratix.ecrmodel.config.entities.PaymentMethod
import com.torratix.ecrmodel.user.SoftPosError
import com.torratix.ecrmodel.utils.Const

class MakePaymentSaveCallback(
    private val paymentResponse: PaymentResponseData,
    private val fragment: ChargeDialogFragment,
    private val paymentMethod: PaymentMethod
) : (EntityId?) -> Unit {

    override fun invoke(id: EntityId?) {
        if (id != null) {
            Log.d("ReceiptSave", "Receipt saved successfully with ID: $id")

            // Missing additional data or a missing code makes isOk false, so the response is
            // handled as failed.
            val isOk = paymentResponse.additionalData?.responseCode?.let { it == 0 } ?: false
            if (!isOk) {
                val errorText = SoftPosError("7PayError")
                (fragment.targetFragment as? ChargeDialogFragment.PaymentDelegate)
                    ?.makePaymentWith(paymentMethod, fragment.chosenCurrency, null, null, errorText)

                val mainContext = fragment.context
                if (mainContext != null) {
                    val mainActivity = fragment.activity as? MainActivity
                    // Registers the receiver only when the activity is a MainActivity whose flag
                    // reads false, so a receiver that is already registered is not registered
                    // again.
                    if (mainActivity?.printReceiverRegistered == false) {
                        (fragment.activity as? MainActivity)?.registerPrintReceiver()
                    }

                    PrintingBroadcasts.print7PayFailedReceipt(
                        mainContext,
                        id,
                        fragment.chosenCurrency?.code ?: Const.Currencies.EURO.code
                    )
                }

                fragment.dismiss()
            } else {
                if (!fragment.splitSuccessfulOrder) {
                    fragment.splitSuccessfulOrder = false
                    (fragment.targetFragment as? ChargeDialogFragment.PaymentDelegate)
                        ?.makePaymentWith(paymentMethod, fragment.chosenCurrency, null, null, null)
                }
                fragment.dismiss()
            }
        } else {
            Log.e("ReceiptSave", "Failed to save receipt")
        }
    }
}
