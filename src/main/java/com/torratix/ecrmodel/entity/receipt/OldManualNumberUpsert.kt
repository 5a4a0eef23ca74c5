/*
 * Stages the old manual receipt number on an upsertor and executes it as one write.
 */
package com.torratix.ecrmodel.entity.receipt

import com.torratix.ecrmodel.storage.MongoDBUpsertor

internal class OldManualNumberUpsert(private val oldReceiptNumber: String): (MongoDBUpsertor)->Unit {
    override fun invoke(upsertor: MongoDBUpsertor) {
        ReceiptAdapter().setOldManualReceiptNumber(upsertor, oldReceiptNumber)
        upsertor.execute()
    }
}
