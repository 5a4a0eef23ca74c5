/*
 * Detaches a partner from a stored receipt: it clears the has-partner flag and unsets the invoice
 * type, and the same execute applies both.
 */
package com.torratix.ecrmodel.entity.receipt

import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.storage.MongoDBTransaction

internal class RemovePartnerFromReceiptAction(private val receiptId: EntityId) : (MongoDBTransaction) -> Unit {
    override fun invoke(transaction: MongoDBTransaction) {
        ReceiptAdapter().withUpsertor(transaction, receiptId) { upsertor ->
            ReceiptAdapter().setHasPartner(upsertor, false)
            ReceiptAdapter().unsetInvoiceType(upsertor)
            upsertor.execute()
        }
    }
}
