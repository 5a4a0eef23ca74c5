/*
 * Describes payment by virman, identified by "Virman", with the fiscal code taken from the
 * PaymentMethodType constant V. Its name resource comes from this module's R class instead of
 * ecrmodel's.
 */
package com.torratix.ecr.cro.paymentTypes

import com.torratix.ecr.cro.R
import com.torratix.ecr.cro.fiscalization.model.PaymentMethodType
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.paymentMethods.PaymentType

/**
 * A [PaymentType] representing a payment for a bill via virman.
 */
class VirmanPaymentType(model: Model) : PaymentType(model) {

    override val id = ID

    override val nameResourceId: Int = R.string.payment_type_name_virman

    override val localizedNameResourceId: Int = R.string.payment_type_name_virman

    companion object {
        const val ID = "Virman"
        val FISCALIZATION_ID = PaymentMethodType.V.name
    }
}
