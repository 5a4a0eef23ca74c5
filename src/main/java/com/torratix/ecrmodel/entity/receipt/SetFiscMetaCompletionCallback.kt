/*
 * Completion handler that passes a null error to the optional callback, whatever the transaction
 * result.
 */
package com.torratix.ecrmodel.entity.receipt

import com.torratix.ecrmodel.ECRError

internal class SetFiscMetaCompletionCallback(
    private val completion: ((ECRError?) -> Unit)?
) : (Boolean) -> Unit {

    override fun invoke(done: Boolean) {
        completion?.invoke(null)
    }
}
