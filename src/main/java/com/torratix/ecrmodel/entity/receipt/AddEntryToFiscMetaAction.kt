/*
 * Adds or replaces one key in a receipt's fiscal metadata within a transaction.
 */
package com.torratix.ecrmodel.entity.receipt

import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.storage.MongoDBTransaction

internal class AddEntryToFiscMetaAction(
	private val receiptId: EntityId,
	private val receipt: ReceiptEntity,
	private val key: String,
	private val value: Any?
) : (MongoDBTransaction) -> Unit {
	override fun invoke(transaction: MongoDBTransaction) {
		ReceiptAdapter().withUpsertor(transaction, receiptId) { upsertor ->
			val fiscMeta = receipt.fisc_meta?.toMutableMap() ?: mutableMapOf()
			fiscMeta[key] = value
			ReceiptAdapter().setFiscMeta(upsertor, fiscMeta)
			upsertor.execute()
		}
	}
}
