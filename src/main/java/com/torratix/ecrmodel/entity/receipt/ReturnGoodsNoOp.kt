/*
 * A completion callback that ignores both the returned id and the error.
 */
package com.torratix.ecrmodel.entity.receipt

import com.torratix.ecrmodel.EntityId

internal object ReturnGoodsNoOp: (EntityId?, Error?) -> Unit {
    override fun invoke(id: EntityId?, error: Error?) {
        // NoOp
    }
}
