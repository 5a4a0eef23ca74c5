/*
 * Transaction step that opens a receipt upsertor for receiptId and delegates setting the e-invoice
 * number to SetEInvoiceNumberUpsertorCallback; it attaches no completion.
 */
package com.torratix.ecrmodel.entity.receipt

import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.storage.MongoDBTransaction

internal class SetEInvoiceNumberTransactionCallback(
    private val receiptId: EntityId,
    private val eInvoiceNumber: String
) : (MongoDBTransaction) -> Unit {

    override fun invoke(transaction: MongoDBTransaction) {
        ReceiptAdapter().withUpsertor(
            transaction, receiptId,
            SetEInvoiceNumberUpsertorCallback(eInvoiceNumber)
        )
    }
}
