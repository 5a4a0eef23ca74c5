/*
 * Copies partner data from an original receipt to the receipt with receiptId inside a transaction,
 * but only when hasPartner is true and partnerId is non-null; a null hasPartner counts as false.
 */
package com.torratix.ecrmodel.entity.receipt

import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.storage.MongoDBTransaction

internal class PartnerCopyTransaction(private val originalReceipt: ReceiptEntity, private val receiptId: EntityId): (MongoDBTransaction)->Unit {
    override fun invoke(transaction: MongoDBTransaction) {
        if (originalReceipt.hasPartner == true) {
            val partnerId = originalReceipt.partnerId
            if (partnerId != null) {
                val id = receiptId
                ReceiptAdapter().withUpsertor(transaction, id, PartnerDataUpsert(partnerId, originalReceipt))
            }
        }
    }
}
