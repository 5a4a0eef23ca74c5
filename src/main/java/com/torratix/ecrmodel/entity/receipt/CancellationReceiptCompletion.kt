/*
 * Passes the error fixed at construction to the optional completion and ignores the error that the
 * transaction itself reports.
 */
package com.torratix.ecrmodel.entity.receipt

import android.util.Log

internal class CancellationReceiptCompletion(
    private val completion: ((Error?) -> Unit)?,
    private val error: Error?,
) : (Error?) -> Unit {
    override fun invoke(transactionError: Error?) {
        Log.d("ReceiptProvider", "Payments returned. Calling on complete")
        completion?.invoke(error)
    }
}
