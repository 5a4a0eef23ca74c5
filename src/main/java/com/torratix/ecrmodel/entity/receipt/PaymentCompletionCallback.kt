/*
 * Records the outcome of each payment reversal under the provider's lock and wakes the waiting
 * thread when the last payment reports back.
 */
package com.torratix.ecrmodel.entity.receipt

import com.torratix.ecrmodel.EntityId
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.locks.Condition
import kotlin.jvm.internal.Ref

internal class PaymentCompletionCallback(
    private val provider: ReceiptProvider,
    private val lastPaymentError: Ref.ObjectRef<Error?>,
    private val paymentsToProcess: AtomicInteger,
    private val paymentsProcessedCondition: Condition
) : (EntityId?, Error?) -> Unit {
    override fun invoke(paymentId: EntityId?, error: Error?) {
        provider.lock.lock()
        // Keep the most recent error and wake the waiter once every payment has reported back
        lastPaymentError.element = error ?: lastPaymentError.element

        // The counter starts at the number of payments; with 3 payments, the third call brings it
        // to 0 and signals.
        if (paymentsToProcess.addAndGet(-1) == 0) {
            paymentsProcessedCondition.signal()
        }
        provider.lock.unlock()
    }
}
