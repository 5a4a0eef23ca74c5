/*
 * A completion callback that ignores both the error and the receipt id.
 */
package com.torratix.ecrmodel.entity.receipt

import com.torratix.ecrmodel.EntityId

internal object CancelClosedReceiptNoOp : (Error?, EntityId) -> Unit {
    override fun invoke(error: Error?, id: EntityId) {}
}
