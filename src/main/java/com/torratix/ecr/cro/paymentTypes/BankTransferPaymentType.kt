/*
 * Describes payment by bank transfer. The ID string identifies the type, and both name properties
 * point to the same string resource. The fiscal code is the name of the PaymentMethodType constant
 * T.
 */
package com.torratix.ecr.cro.paymentTypes

import com.torratix.ecr.cro.fiscalization.model.PaymentMethodType
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.R
import com.torratix.ecrmodel.paymentMethods.PaymentType

/**
 * A [PaymentType] representing a payment for a bill via bank transfer.
 */
class BankTransferPaymentType(model: Model) : PaymentType(model) {

    override val id = ID

    override val nameResourceId: Int = R.string.payment_type_name_Bank_transfer

    override val localizedNameResourceId: Int = R.string.payment_type_name_Bank_transfer

    companion object {
        const val ID = "Bank transfer"
        /**
         * Uses the enum name, which is not a compile-time constant, so this is a plain val rather
         * than const.
         */
        val FISCALIZATION_ID = PaymentMethodType.T.name
    }
}
