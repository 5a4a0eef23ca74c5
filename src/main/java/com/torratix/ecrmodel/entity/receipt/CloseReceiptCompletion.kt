/*
 * Clears the receipt cache, then passes the stored error to the optional completion, from either
 * invoke overload, whatever their argument.
 */
package com.torratix.ecrmodel.entity.receipt

internal class CloseReceiptCompletion(
    private val completion: ((Error?) -> Unit)?,
    private val error: Error?
) : (Boolean) -> Unit {
    override fun invoke(result: Boolean) {
        ReceiptAdapter.CacheManager.clearCache()
        completion?.invoke(error)
    }

    operator fun invoke(transactionError: Error?) {
        ReceiptAdapter.CacheManager.clearCache()
        completion?.invoke(error)
    }
}
