/*
 * Transaction completion handler that logs the outcome and passes the receipt's id on success or
 * null on failure.
 */
package com.torratix.ecrmodel.entity.receipt

import android.util.Log
import com.torratix.ecrmodel.EntityId

internal class SetPaymentResponseCompletionCallback(
    private val completion: (EntityId?) -> Unit,
    private val receipt: ReceiptEntity
) : (Boolean) -> Unit {

    override fun invoke(success: Boolean) {
        if (success) {
            Log.d("ReceiptSave", "Receipt saved successfully")
            // Because _id is nullable, a successful save can still report null.
            completion(receipt._id)
        } else {
            Log.e("ReceiptSave", "Failed to save receipt")
            completion(null)
        }
    }
}
