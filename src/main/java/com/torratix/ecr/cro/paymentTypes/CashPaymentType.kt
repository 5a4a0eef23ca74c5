/*
 * Describes cash payment. The type is identified by "Cash", and both name properties use one
 * string resource. The fiscal code is the name of the PaymentMethodType constant G.
 */
package com.torratix.ecr.cro.paymentTypes

import com.torratix.ecr.cro.fiscalization.model.PaymentMethodType
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.R
import com.torratix.ecrmodel.paymentMethods.PaymentType

/**
 * A [PaymentType] representing a payment for a bill in cash.
 */
class CashPaymentType(model: Model) : PaymentType(model) {

    override val id = ID

    override val nameResourceId: Int = R.string.payment_type_name_cash

    override val localizedNameResourceId: Int = R.string.payment_type_name_cash

    companion object {
        const val ID = "Cash"
        val FISCALIZATION_ID = PaymentMethodType.G.name
    }
}
