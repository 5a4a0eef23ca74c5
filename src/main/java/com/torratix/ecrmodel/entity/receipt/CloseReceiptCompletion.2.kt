package com.torratix.ecrmodel.entity.receipt

internal class CloseReceiptCompletion(
    private val completion: ((Error?) -> Unit)?,
    private val error: Error?,
) : (Error?) -> Unit {
    /**
     * The transaction's own error is ignored. The receipt cache is cleared before the caller is
     * notified, so the callback does not read stale receipts.
     */
    override fun invoke(transactionError: Error?) {
        ReceiptAdapter.CacheManager.clearCache()
        completion?.invoke(error)
    }
}
