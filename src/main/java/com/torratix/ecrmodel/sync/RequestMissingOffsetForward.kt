/*
 * Passes a missing-offset request result unchanged to the wrapped completion.
 */
package com.torratix.ecrmodel.sync

internal class RequestMissingOffsetForward(
    private val completion: (Boolean) -> Unit,
) : (Boolean) -> Unit {
    override fun invoke(success: Boolean) {
        completion(success)
    }
}
