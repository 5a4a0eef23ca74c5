package com.torratix.ecrmodel.entity.receipt

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.torratix.ecrmodel.EntityId
import kotlin.jvm.internal.Ref

/**
 * Runs once the transaction completes: on the original looper, logs the payment reversal
 * error message and passes the last recorded error and the new receipt id to `completion`.
 */
internal class ReceiptErrorCallback(
    private val origLooper: Looper,
    private val completion: (Error?, EntityId) -> Unit,
    private val lastPaymentError: Ref.ObjectRef<Error?>,
    private val newReceiptId: EntityId
) : Function1<Boolean, Unit> {

    override fun invoke(operationWasSuccessful: Boolean) {
        // The error is logged and completion is called whatever the value of
        // operationWasSuccessful.
        val runnable = Runnable {
            Log.e("ReceiptProvider", "There was at least one error in payment reversal")
            completion(lastPaymentError.element, newReceiptId)
        }

        // Posting to origLooper runs completion on the caller's thread rather than on the
        // transaction thread.
        Handler(origLooper).post(runnable)
    }
}
