package com.torratix.ecrmodel.entity.receipt

internal class CancellationReceiptPaymentsCompletion(
    private val completion: ((Error?) -> Unit)?,
    private val error: Error?,
) : (Boolean) -> Unit {
    /**
     * The caller receives the error given at construction, or an error when the transaction did
     * not succeed.
     */
    override fun invoke(success: Boolean) {
        completion?.invoke(if (success) error else Error("Ledger transaction failed"))
    }
}
