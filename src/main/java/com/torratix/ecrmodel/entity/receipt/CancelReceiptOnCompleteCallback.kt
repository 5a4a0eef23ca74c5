/*
 * Runs when the cancel transaction finishes and passes the outcome to the caller on origLooper's
 * thread.
 */
package com.torratix.ecrmodel.entity.receipt

import android.os.Handler
import android.os.Looper
import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.R

internal class CancelReceiptOnCompleteCallback(
    private val origLooper: Looper,
    private val completion: ((Error?, EntityId) -> Unit),
    private val error: Error?,
    private val newReceiptId: EntityId,
    private val provider: ReceiptProvider
) : (Boolean) -> Unit {
    override fun invoke(success: Boolean) {
        val handler = Handler(origLooper)
        handler.post {
            // On success the stored error is passed on unchanged, so a fiscalization warning from
            // the earlier step still reaches the caller; on failure a localized
            // cancellation-failed error replaces it.
            if (success) {
                completion(error, newReceiptId)
            } else {
                completion(
                    Error(provider.model.baseContext.resources.getString(R.string.error_cancellation_failed)),
                    newReceiptId
                )
            }
        }
    }
}
