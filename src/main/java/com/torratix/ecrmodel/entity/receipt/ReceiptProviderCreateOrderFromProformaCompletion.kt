/*
 * Calls the stored completion with the stored id once the Boolean result arrives, whatever that
 * result is.
 */
package com.torratix.ecrmodel.entity.receipt

import com.torratix.ecrmodel.EntityId

internal class ReceiptProviderCreateOrderFromProformaCompletion(
        private val completion: (EntityId) -> Unit,
        private val id: EntityId
) : (Boolean) -> Unit {

    override fun invoke(result: Boolean) {
        completion.invoke(id)
    }

}
