/*
 * Deletes one key from a receipt's fisc_meta and writes the whole resulting map back over the
 * stored value.
 */
package com.torratix.ecrmodel.entity.receipt

import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.storage.MongoDBTransaction

internal class RemoveEntryFromFiscMetaAction(private val receiptId: EntityId, private val receipt: ReceiptEntity, private val key: String) : (MongoDBTransaction) -> Unit {
    override fun invoke(transaction: MongoDBTransaction) {
        ReceiptAdapter().withUpsertor(transaction, receiptId) { upsertor ->
            val fiscMeta = receipt.fisc_meta?.toMutableMap() ?: mutableMapOf()
            fiscMeta.remove(key)
            ReceiptAdapter().setFiscMeta(upsertor, fiscMeta)
            upsertor.execute()
        }
    }
}
