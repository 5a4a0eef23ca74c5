/*
 * Describes payment in any other form. The type is identified by "Other", and both name properties
 * use one string resource. The fiscal code is the name of the PaymentMethodType constant O.
 */
package com.torratix.ecr.cro.paymentTypes

import com.torratix.ecr.cro.fiscalization.model.PaymentMethodType
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.R
import com.torratix.ecrmodel.paymentMethods.PaymentType

/**
 * A [PaymentType] representing a payment for a bill in an Other form.
 */
class OtherPaymentType(model: Model) : PaymentType(model) {

    override val id = ID

    override val nameResourceId: Int = R.string.payment_type_name_other

    override val localizedNameResourceId: Int = R.string.payment_type_name_other

    companion object {
        /**
         * A plain val, not const, so it is read at runtime rather than inlined at its call sites.
         */
        val ID: String = "Other"
        val FISCALIZATION_ID = PaymentMethodType.O.name
    }
}
