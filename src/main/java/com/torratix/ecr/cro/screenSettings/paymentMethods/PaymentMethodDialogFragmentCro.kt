/*
 * Restricts which payment types the payment-method dialog offers. When cashOnly is set, only the
 * type with id "Cash" is listed. Otherwise every type except id "Virman" is listed.
 */
package com.torratix.ecr.cro.screenSettings.paymentMethods

import com.torratix.ecr.screenSettings.paymentMethods.PaymentMethodDialogFragment
import com.torratix.ecrmodel.config.entities.PaymentMethod

class PaymentMethodDialogFragmentCro(
    private val willBeDefault: Boolean = false,
    private val paymentMethod: PaymentMethod? = null
) : PaymentMethodDialogFragment(willBeDefault, paymentMethod) {

    companion object {
        const val TAG = "PAYMENT_METHOD_DIALOG_FRAGMENT_CRO"
    }

    /**
     * The result replaces paymentMethodTypes. Both the create case (paymentMethod null) and the
     * edit case apply the same filter.
     */
    override fun setPaymentMethodTypes() {
        paymentMethodTypes = (
            //Virman is not offered as a payment type:
            if(cashOnly) ecrModel.paymentTypeManager.getAll().filter { it.id == "Cash" }
            else if (paymentMethod == null) ecrModel.paymentTypeManager.getAll().filter { it.id != "Virman" }
            else ecrModel.paymentTypeManager.getAll().filter { it.id != "Virman" }
        )
    }
}
