package com.torratix.ecrmodel.entity.receiptline

internal class DeleteLineCompletion(
    private val completion: (Boolean) -> Unit
) : (Boolean) -> Unit {

    /**
     * Reports success whatever flag the transaction passes.
     */
    override fun invoke(@Suppress("UNUSED_PARAMETER") u: Boolean) = completion(true)
}
