/*
 * Completion handler that calls the optional completion with a null error and ignores the done
 * flag.
 */
package com.torratix.ecrmodel.entity.receipt

import com.torratix.ecrmodel.ECRError

internal class SetDateOfPaymentCompletionCallback(
    private val completion: ((ECRError?) -> Unit)?
) : (Boolean) -> Unit {

    override fun invoke(done: Boolean) {
        completion?.invoke(null)
    }
}
