/*
 * Stateless singleton that sets the has-tip flag on the upsertor's receipt and executes the write
 * at once.
 */
package com.torratix.ecrmodel.entity.receipt

import com.torratix.ecrmodel.storage.MongoDBUpsertor

internal object SetHasTipAction : (MongoDBUpsertor) -> Unit {
    override fun invoke(upsertor: MongoDBUpsertor) {
        ReceiptAdapter().setHasTip(upsertor, true)
        upsertor.execute()
    }
}
