/*
 * Relays a receipt-deletion result to the optional completion, posted through a new Handler so it
 * runs on the given looper's thread.
 */
package com.torratix.ecrmodel.entity.receipt

import android.os.Handler
import android.os.Looper

internal class DeleteReceiptCompletionCallback(
    private val origLooper: Looper,
    private val completion: ((Boolean) -> Unit)?
): (Boolean) -> Unit {

    override fun invoke(success: Boolean) {
        Handler(origLooper).post{
            completion?.invoke(success)
        }
    }
}
