/*
 * Marks a receipt as discarded through the upsertor, then executes it; one shared, stateless
 * instance.
 */
package com.torratix.ecrmodel.entity.receipt

import com.torratix.ecrmodel.storage.MongoDBUpsertor

internal object ReceiptDiscardUpsertor : Function1<MongoDBUpsertor, Unit> {
    override fun invoke(upsertor: MongoDBUpsertor) {
        ReceiptAdapter().setDiscarded(upsertor, true)
        upsertor.execute()
    }
}
