/*
 * Keeps a registry that maps payment types to processors. Lookups go by the type's id string, and
 * when nothing matches, a shared void processor is returned.
 */
package com.torratix.ecr.payment

import android.util.Log
import com.torratix.ecr.payment.void_.VoidPaymentProcessor
import com.torratix.ecrmodel.paymentMethods.PaymentType

class PaymentProcessorManager {

    /**
     * Holds one processor per PaymentType key; registering the same type again replaces the
     * earlier processor.
     */
    private val paymentProcessors = mutableMapOf<PaymentType, PaymentProcessor>()
    private val defaultPaymentProcessor = VoidPaymentProcessor()

    fun registerPaymentProcessor(paymentType: PaymentType, paymentProcessor: PaymentProcessor) {
        paymentProcessors[paymentType] = paymentProcessor
    }

    /**
     * Scans the entries one by one and compares each key's id with type, returning the first
     * match. It never returns null.
     */
    fun getProcessorByPaymentType(type: String): PaymentProcessor {
        paymentProcessors.forEach { entry ->
            if (entry.key.id == type) {
                return entry.value
            }
        }

        // A missing registration is only logged, so an unknown type quietly goes to the void
        // processor.
        Log.w(TAG, "No payment processor for type '$type' is registered. Falling back to default payment processor.")
        return defaultPaymentProcessor
    }

    fun getDefaultPaymentProcessor(): PaymentProcessor {
        return defaultPaymentProcessor
    }

    companion object {
        const val TAG = "PaymentProcessorManager"
    }
}
