/*
 * Passes a boolean result straight through to the wrapped completion callback.
 */
package com.torratix.ecrmodel.entity.receipt

internal class ForwardBooleanCallback(
    private val completion: (Boolean) -> Unit
) : (Boolean) -> Unit {

    override fun invoke(success: Boolean) {
        completion(success)
    }
}
