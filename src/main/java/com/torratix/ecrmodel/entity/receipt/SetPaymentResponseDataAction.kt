/*
 * Stores a payment response on a receipt inside a transaction: the in-memory receipt gets the
 * value, the adapter's upsertor persists it, and the completion callback receives the caller's
 * completion together with the receipt.
 */
package com.torratix.ecrmodel.entity.receipt

import android.util.Log
import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.cashRegister.PaymentResponseData
import com.torratix.ecrmodel.storage.MongoDBTransaction

internal class SetPaymentResponseDataAction(
    private val receipt: ReceiptEntity,
    private val completion: ((EntityId?) -> Unit),
    private val paymentResponse: PaymentResponseData?
) : (MongoDBTransaction) -> Unit {
    override fun invoke(transaction: MongoDBTransaction) {
        val receiptId = receipt._id
        // Without an ID the receipt cannot be addressed, so the completion gets null and nothing
        // is written.
        if (receiptId == null) {
            Log.e("ReceiptSave", "Cannot save receipt without an ID")
            completion(null)
            return
        }
        receipt.paymentResponseData = paymentResponse
        Log.d("ReceiptSave", "Setting paymentResponseData: $paymentResponse for receipt with ID: $receiptId")
        with(ReceiptAdapter()) {
            withUpsertor(transaction, receiptId, SetPaymentResponseUpsertorCallback(paymentResponse, paymentResponse == null))
        }
        transaction.onComplete(SetPaymentResponseCompletionCallback(completion, receipt))

    }
}
