/*
 * Adapts a payment result callback into a receipt callback: the payment id is ignored, and on
 * success the receipt is fetched again by its id.
 */
package com.torratix.ecrmodel.entity.receipt

import com.torratix.ecrmodel.EntityId

internal class AddPaymentCompletion(
    private val completion: (ReceiptEntity?, Error?) -> Unit,
    private val provider: ReceiptProvider,
    private val receiptId: EntityId
) : (EntityId?, Error?) -> Unit {

    override fun invoke(paymentId: EntityId?, error: Error?) {
        // On error the receipt passed on is null, along with the same error.
        completion(if (error == null) provider.get(receiptId) else null, error)
    }
}
