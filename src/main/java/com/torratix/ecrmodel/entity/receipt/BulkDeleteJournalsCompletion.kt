/*
 * Wraps a result callback so that the boolean result is delivered on the given looper; a null
 * completion makes the post a no-op.
 */
package com.torratix.ecrmodel.entity.receipt

import android.os.Handler
import android.os.Looper

internal class BulkDeleteJournalsCompletion(
    private val origLooper: Looper,
    private val completion: ((Boolean) -> Unit)?
) : (Boolean) -> Unit {
    override fun invoke(result: Boolean) {
        Handler(origLooper).post {
            completion?.invoke(result)
        }
    }
}
