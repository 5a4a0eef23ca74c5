/*
 * Passes the held receipt to the completion on success and null on failure, calling it directly
 * without switching threads.
 */
package com.torratix.ecrmodel.entity.receipt

internal class GetNewReceiptCallback(
    private val completion: (ReceiptEntity?) -> Unit,
    private val receipt: ReceiptEntity): (Boolean) -> Unit {

    override fun invoke(success: Boolean) {
        if (success) {
            completion(receipt)
        } else {
            completion(null)
        }
    }
}
