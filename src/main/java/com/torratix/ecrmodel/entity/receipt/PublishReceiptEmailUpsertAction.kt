/*
 * Writes the encoded email address and its arguments into the receipt record through the upsertor,
 * then runs the upsert.
 */
package com.torratix.ecrmodel.entity.receipt

import com.torratix.ecrmodel.storage.MongoDBUpsertor
import org.bson.Document

internal class PublishReceiptEmailUpsertAction(
    private val receiptAdapter: ReceiptAdapter,
    private val encEmailB64: String,
    private val emailArgs: Document
) : (MongoDBUpsertor) -> Unit {

    override fun invoke(upsertor: MongoDBUpsertor) {
        receiptAdapter.setVirtualPrinterEmail(upsertor, encEmailB64, emailArgs)

        upsertor.execute()
    }
}
