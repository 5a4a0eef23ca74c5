package com.torratix.ecr.cro.paymentTypes

import com.torratix.ecr.cro.fiscalization.model.PaymentMethodType
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.R
import com.torratix.ecrmodel.paymentMethods.PaymentType

/**
 * A [PaymentType] representing a payment for a bill via Card.
 */
class CardPaymentType(model: Model) : PaymentType(model) {

    /**
     * Identified by "Card".
     */
    override val id = ID

    override val nameResourceId: Int = R.string.payment_type_name_card

    override val localizedNameResourceId: Int = R.string.payment_type_name_card

    companion object {
        const val ID = "Card"
        /**
         * Uses the enum constant's name, so the fiscal code is the letter K, not "Card".
         */
        val FISCALIZATION_ID = PaymentMethodType.K.name
    }
}
