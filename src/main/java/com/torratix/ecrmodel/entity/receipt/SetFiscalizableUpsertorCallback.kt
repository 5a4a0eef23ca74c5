/*
 * Sets the receipt's fiscalizable flag on the upsertor to the given value and then executes the
 * upsert.
 */
package com.torratix.ecrmodel.entity.receipt

import com.torratix.ecrmodel.storage.MongoDBUpsertor

internal class SetFiscalizableUpsertorCallback(
    private val fiscalizable: Boolean
) : (MongoDBUpsertor) -> Unit {

    override fun invoke(upsertor: MongoDBUpsertor) {
        ReceiptAdapter().setFiscalizable(upsertor, fiscalizable)
        upsertor.execute()
    }
}
