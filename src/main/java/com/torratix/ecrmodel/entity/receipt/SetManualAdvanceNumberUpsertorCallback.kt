/*
 * Stores the advance number as the receipt's old manual receipt number through the upsertor and
 * then executes the upsert.
 */
package com.torratix.ecrmodel.entity.receipt

import com.torratix.ecrmodel.storage.MongoDBUpsertor

internal class SetManualAdvanceNumberUpsertorCallback(
    private val advanceNumber: String
) : (MongoDBUpsertor) -> Unit {

    override fun invoke(upsertor: MongoDBUpsertor) {
        ReceiptAdapter().setOldManualReceiptNumber(upsertor, advanceNumber)
        upsertor.execute()
    }
}
