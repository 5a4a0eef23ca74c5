/*
 * Marks the upserted receipt as closed, stamps the current date as its close time, and executes
 * the upsert.
 */
package com.torratix.ecrmodel.entity.receipt

import com.torratix.ecrmodel.storage.MongoDBUpsertor

import java.util.Date

/**
 * Upsertor for marking receipts as closed.
 */
@Suppress("SyntheticAccessor")
internal val CloseReceiptMarkUpsertor = fun (it: MongoDBUpsertor) {
    ReceiptAdapter().setClosed(it, true)
    ReceiptAdapter().setClosedAt(it, Date())
    it.execute()
}
