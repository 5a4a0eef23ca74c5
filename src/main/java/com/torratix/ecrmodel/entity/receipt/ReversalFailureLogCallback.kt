/*
 * After the discard transaction completes, logs that payment reversal had an error and hands the
 * last recorded payment error to the caller on origLooper's thread.
 */
package com.torratix.ecrmodel.entity.receipt

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.torratix.ecrmodel.EntityId
import kotlin.jvm.internal.Ref

internal class ReversalFailureLogCallback(
    private val origLooper: Looper,
    private val completion: ((Error?, EntityId) -> Unit),
    private val lastPaymentError: Ref.ObjectRef<Error?>,
    private val newReceiptId: EntityId
) : (Boolean) -> Unit {
    /**
     * result is ignored, so the report is the same whether or not the discard succeeded.
     */
    override fun invoke(result: Boolean) {
        val origLooper = Handler(origLooper)
        origLooper.post {
            Log.e("ReceiptProvider", "There was at least one error in payment reversal")
            completion(lastPaymentError.element, newReceiptId)
        }
    }
}
