package com.torratix.ecrmodel.entity.receiptline

internal class DeleteLineCompletion(
    private val completion: (Boolean) -> Unit
) : (Boolean) -> Unit {

    /**
     * Reports the flag the transaction passes.
     */
    override fun invoke(success: Boolean) = completion(success)
}
