/*
 * Registry of payment types keyed by id, kept in registration order because the map is a
 * LinkedHashMap. Registering an id a second time throws, and getAll returns a fresh list.
 */
package com.torratix.ecrmodel.paymentMethods

import com.torratix.ecrmodel.Manager
import com.torratix.ecrmodel.Model

class PaymentTypeManager(model: Model) : Manager(model) {
    val paymentTypes: MutableMap<String, PaymentType> = LinkedHashMap()

    fun registerPaymentType(paymentType: PaymentType) {
        val id = paymentType.id
        if (paymentTypes.containsKey(id)) {
            throw RuntimeException("Payment type with ID '$id' already registered.")
        }
        paymentTypes[id] = paymentType
    }

    fun unRegisterPaymentType(paymentType: PaymentType) {
        // Removal goes by id, so any registered type sharing this id is removed, not only this
        // instance.
        paymentTypes.remove(paymentType.id)
    }

    fun getAll() : List<PaymentType> {
        return paymentTypes.values.toMutableList()
    }
}
