/*
 * Passes null to the optional completion, if one is set, regardless of the success flag.
 */
package com.torratix.ecrmodel.entity.receipt

import com.torratix.ecrmodel.ECRError

internal class SetReceiptTypeCompletion(
    private val completion: ((ECRError?) -> Unit)?
) : (Boolean) -> Unit {
    override fun invoke(success: Boolean) {
        completion?.invoke(null)
    }
}
