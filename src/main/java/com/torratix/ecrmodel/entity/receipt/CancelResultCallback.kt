/*
 * Reports the cancel transaction's outcome on the originating looper. Success passes on the
 * earlier error, which may be null or a warning. Failure replaces it with a localized
 * cancellation-failed error.
 */
package com.torratix.ecrmodel.entity.receipt

import android.os.Handler
import android.os.Looper
import com.torratix.ecrmodel.EntityId

internal class CancelResultCallback internal constructor(
    val origLooper: Looper,
    val completion: (Error?, EntityId) -> Unit,
    val error: Error?,
    val newReceiptId: EntityId,
    val provider: ReceiptProvider

) : (Boolean) -> Unit {
    override fun invoke(success: Boolean) {
        Handler(origLooper).post {
            if (success) {
                completion(error, newReceiptId)
            } else {
                completion(
                    Error(provider.model.baseContext.resources.getString(com.torratix.ecrmodel.R.string.error_cancellation_failed)),
                    newReceiptId
                )
            }
        }
    }
}
