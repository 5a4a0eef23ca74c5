/*
 * Describes payment by cheque. The type is identified by "Cheque", and both name properties use
 * the cheque string resource. The fiscal code is the name of the PaymentMethodType constant C.
 */
package com.torratix.ecr.cro.paymentTypes

import com.torratix.ecr.cro.fiscalization.model.PaymentMethodType
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.R
import com.torratix.ecrmodel.paymentMethods.PaymentType

/**
 * A [PaymentType] representing a payment for a bill in Check.
 */
class CheckPaymentType(model: Model) : PaymentType(model) {

    override val id = ID

    override val nameResourceId: Int = R.string.payment_type_name_cheque

    override val localizedNameResourceId: Int = R.string.payment_type_name_cheque

    companion object {
        const val ID = "Cheque"
        val FISCALIZATION_ID = PaymentMethodType.C.name
    }
}
