/*
 * Writes a payment response and the PocketPos in-progress flag onto a receipt through one
 * upsertor, then executes it once.
 */
package com.torratix.ecrmodel.entity.receipt

import com.torratix.ecrmodel.cashRegister.PaymentResponseData
import com.torratix.ecrmodel.storage.MongoDBUpsertor

internal class SetPaymentResponseUpsertorCallback(
    private val paymentResponse: PaymentResponseData?,
    private val shouldMarkAsInProgress: Boolean
) : (MongoDBUpsertor) -> Unit {

    override fun invoke(upsertor: MongoDBUpsertor) {
        // Both setters run before the single execute, so they go out in the same upsert; a null
        // paymentResponse is passed on as is.
        ReceiptAdapter().savePaymentResponseOnReceipt(upsertor, paymentResponse)
        ReceiptAdapter().setPocketPosTransactionInProgress(upsertor, shouldMarkAsInProgress)
        upsertor.execute()
    }
}
