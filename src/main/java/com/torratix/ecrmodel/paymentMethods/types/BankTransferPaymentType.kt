/*
 * Bank transfer payment type that keeps the base pricing and immediate-success pay. It supplies
 * only its id and its name resources, and toString shows the localized one.
 */
package com.torratix.ecrmodel.paymentMethods.types

import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.R
import com.torratix.ecrmodel.paymentMethods.PaymentType

open class BankTransferPaymentType(model: Model) : PaymentType(model) {
    override val id: String get() = ID

    override val nameResourceId: Int get() = R.string.payment_type_name_Bank_transfer_local

    override val localizedNameResourceId: Int get() = R.string.payment_type_name_Bank_transfer

    companion object {
        /**
         * Acts as the PaymentTypeManager registry key, so a second type with this id is rejected.
         */
        const val ID = "Bank transfer"
    }
}
