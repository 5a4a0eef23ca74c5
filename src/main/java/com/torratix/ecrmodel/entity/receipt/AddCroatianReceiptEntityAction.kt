/*
 * Stores a Croatian receipt entity on an existing receipt when the action is invoked with a
 * transaction. The action is built in advance so that it can be passed where a transaction body is
 * expected.
 */
package com.torratix.ecrmodel.entity.receipt

import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.storage.MongoDBTransaction

internal class AddCroatianReceiptEntityAction(
	private val croatiaReceiptEntity: CroatiaReceiptEntity?,
	private val receiptId: EntityId
) : (MongoDBTransaction) -> Unit {
	override fun invoke(transaction: MongoDBTransaction) {
		// A null entity means nothing is written and no upsertor is opened.
		if(croatiaReceiptEntity == null) return
		// Writes only the Croatian receipt entity onto the existing receipt within the caller's
		// transaction.
		ReceiptAdapter().withUpsertor(transaction, receiptId) { upsertor ->
			ReceiptAdapter().setCroatiaReceiptEntity(upsertor, croatiaReceiptEntity)
			upsertor.execute()
		}
	}
}
