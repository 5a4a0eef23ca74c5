package com.torratix.ecr.cro.paymentTypes

import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.R
import com.torratix.ecrmodel.paymentMethods.PaymentType

/**
 * A [PaymentType] representing a payment for a bill via 7Pay's A1 PocketPOS.
 */
class SoftPos7PayPaymentType(model: Model) : PaymentType(model) {

    override val id = ID

    /**
     * Shows the same card name resource as CardPaymentType, so both appear alike to users.
     */
    override val nameResourceId: Int = R.string.payment_type_name_card

    override val localizedNameResourceId: Int = R.string.payment_type_name_card

    companion object {
        const val ID = "A1 PocketPOS"
        /**
         * A plain string rather than a PaymentMethodType name, equal to the card fiscal
         * code K.
         */
        val FISCALIZATION_ID = "K"
    }
}
