/*
 * Stores the e-invoice number as the receipt's closed receipt number through the upsertor and then
 * executes the upsert.
 */
package com.torratix.ecrmodel.entity.receipt

import com.torratix.ecrmodel.storage.MongoDBUpsertor

internal class SetEInvoiceNumberUpsertorCallback(
    private val eInvoiceNumber: String
) : (MongoDBUpsertor) -> Unit {

    override fun invoke(upsertor: MongoDBUpsertor) {
        ReceiptAdapter().setEInvoiceClosedReceiptNumber(upsertor, eInvoiceNumber)
        upsertor.execute()
    }
}
