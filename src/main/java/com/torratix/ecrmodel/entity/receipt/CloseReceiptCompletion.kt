package com.torratix.ecrmodel.entity.receipt

internal class CloseReceiptCompletion(
    private val completion: ((Error?) -> Unit)?,
    private val error: Error?
) : (Boolean) -> Unit {
    override fun invoke(result: Boolean) {
        // The cache is cleared whatever the result is, so later reads reload the receipt state.
        // The result flag itself is ignored.
        ReceiptAdapter.CacheManager.clearCache()
        completion?.invoke(error)
    }
}
