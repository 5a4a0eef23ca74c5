/*
 * A completion that ignores both the error and the receipt id.
 */
package com.torratix.ecrmodel.entity.receipt

import com.torratix.ecrmodel.EntityId

internal object NoOpCompletion: (Error?, EntityId?) -> Unit {
    override fun invoke(error: Error?, receiptId: EntityId?) {
    }
}
