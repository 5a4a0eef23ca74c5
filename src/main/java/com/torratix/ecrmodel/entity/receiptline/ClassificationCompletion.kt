package com.torratix.ecrmodel.entity.receiptline

internal class ClassificationCompletion(
    private val completion: (Boolean) -> Unit
) : (Boolean) -> Unit {

    /**
     * Always reports true to the wrapped completion.
     */
    override fun invoke(@Suppress("UNUSED_PARAMETER") u: Boolean) = completion(true)
}
