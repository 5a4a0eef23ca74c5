/*
 * A receipt-id callback that ignores the id it receives.
 */
package com.torratix.ecrmodel.entity.receipt

import com.torratix.ecrmodel.EntityId

internal object NoOpIdCallback : (EntityId?) -> Unit {
    override fun invoke(receiptId: EntityId?) {
    }
}
