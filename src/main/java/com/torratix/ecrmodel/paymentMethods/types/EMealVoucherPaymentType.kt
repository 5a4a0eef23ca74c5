/*
 * Electronic meal voucher payment type that supplies only its id and name resources. The base
 * class supplies its price, a zero error and a pay that succeeds immediately.
 */
package com.torratix.ecrmodel.paymentMethods.types

import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.R
import com.torratix.ecrmodel.paymentMethods.PaymentType

open class EMealVoucherPaymentType(model: Model) : PaymentType(model) {
    override val id: String get() = ID
    override val nameResourceId: Int get() = R.string.payment_type_name_e_meal_voucher_local
    override val localizedNameResourceId: Int get() = R.string.payment_type_name_e_meal_voucher

    companion object {
        /**
         * Must differ from the meal voucher ID, because both are keys in the same
         * PaymentTypeManager map.
         */
        const val ID = "eMeal voucher"
    }
}
