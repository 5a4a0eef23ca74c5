package com.torratix.ecrmodel.entity.receipt

import com.torratix.ecrmodel.EntityId
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.locks.Condition
import kotlin.jvm.internal.Ref

/**
 * Result callback for a single payment reversal.
 * Keeps the last reported error and, under the [ReceiptProvider] lock, decrements
 * `paymentsToProcess`; the callback that brings it to 0 signals `paymentsProcessedCondition`.
 */
internal class PaymentErrorRecorder(
    private val receiptProvider: ReceiptProvider,
    private val lastPaymentError: Ref.ObjectRef<Error?>,
    private val paymentsToProcess: AtomicInteger,
    private val paymentsProcessedCondition: Condition,
) : Function2<EntityId, Error?, Unit> {

    override fun invoke(receiptId: EntityId, error: Error?) {
        // Holding the ReceiptProvider lock means the waiter cannot miss the signal between
        // checking the count and awaiting the condition.
        receiptProvider.lock.lock()
        // A null error never overwrites an earlier one, so one failed reversal stays recorded even
        // if later ones succeed.
        lastPaymentError.element = error ?: lastPaymentError.element
        // Only the callback that reaches exactly 0 signals; every payment must report once, or the
        // waiter is never woken.
        if (paymentsToProcess.decrementAndGet() == 0) {
            paymentsProcessedCondition.signal()
        }
        receiptProvider.lock.unlock()
    }
}
