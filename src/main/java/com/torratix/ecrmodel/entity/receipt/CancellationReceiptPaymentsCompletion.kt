package com.torratix.ecrmodel.entity.receipt

internal class CancellationReceiptPaymentsCompletion(
    private val completion: ((Error?) -> Unit)?,
    private val error: Error?,
) : (Boolean) -> Unit {
    /**
     * The Boolean transaction result is ignored; the caller always receives the error given at
     * construction.
     */
    override fun invoke(success: Boolean) {
        completion?.invoke(error)
    }
}
