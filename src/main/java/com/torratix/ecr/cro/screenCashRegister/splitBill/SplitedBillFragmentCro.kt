/*
 * Blocks payment by bank transfer on a receipt that has no partner and shows an error snack
 * instead; every other payment goes on to the superclass. The cash button and makePaymentWith run
 * the same check. showChargeDialog reloads receipt from the receipt provider before opening
 * ChargeDialogFragmentCro, so later checks read the current receipt.
 */
package com.torratix.ecr.cro.screenCashRegister.splitBill

import android.os.Bundle
import com.torratix.ecr.cro.R
import com.torratix.ecr.cro.screenCashRegister.chargeDialog.ChargeDialogFragmentCro
import com.torratix.ecr.screenCashRegister.splitBill.SplitedBillFragment
import com.torratix.ecr.views.snacks.Snack
import com.torratix.ecrmodel.config.entities.PaymentMethod
import com.torratix.ecrmodel.currency.CurrencyConfigObject

class SplitedBillFragmentCro : SplitedBillFragment() {

    override fun onCashButtonClicked() {
        // This checks the default payment method, while makePaymentWith checks the method passed
        // to it.
        if (defaultPaymentMethod?.type == "Bank transfer" && receipt?.partnerId == null) {
            accessView {
                Snack.build(it).setText(getString(R.string.partner_missing_on_bank_transfer_error)).setBackgroundColor(Snack.COLOR_ERROR).show()
            }

        } else {
            super.onCashButtonClicked()
        }
    }

    override fun showChargeDialog() {
        context ?: return
        val orderId = receiptIdentifier ?: return
        receipt = ecrModel.receiptProvider[orderId]
        ChargeDialogFragmentCro().apply {
            arguments = Bundle().apply { putSerializable("orderId", orderId) }
            showNow(parentFragmentManager, "OrderFragmentChargeDialogFragmentCro")
            // This is called after showNow and makes this fragment the dialog's target, with
            // request code 0.
            setTargetFragment(this@SplitedBillFragmentCro, 0);
        }
    }

    override fun makePaymentWith(paymentMethod: PaymentMethod?, currencyConfigObject: CurrencyConfigObject?, externalCardPayment: Boolean?, ipsPayment: Boolean?, error: Error?) {
        if (paymentMethod?.type == "Bank transfer" && receipt?.partnerId == null) {
            accessView {
                Snack.build(it).setText(getString(R.string.partner_missing_on_bank_transfer_error)).setBackgroundColor(Snack.COLOR_ERROR).show()
            }
        } else {
            super.makePaymentWith(paymentMethod, currencyConfigObject, externalCardPayment, ipsPayment, error)
        }
    }
}
