/*
 * Writes a new receipt through a MongoDB upsertor. The receipt is saved first, and proforma
 * documents also get receipt meta and the current user's name and id. A single execute call at the
 * end applies every staged field.
 */
package com.torratix.ecrmodel.entity.receipt

import com.torratix.ecrmodel.storage.MongoDBManager
import com.torratix.ecrmodel.storage.MongoDBUpsertor

internal class CreateReceiptUpsert(private val receipt: ReceiptEntity,
                          private val documentType: ReceiptEntity.Companion.ReceiptType?,
                          private val provider: ReceiptProvider): (MongoDBUpsertor) -> Unit
{
    override fun invoke(upsertor: MongoDBUpsertor) {

        MongoDBManager.awaitNoReaders()
        ReceiptAdapter().save(upsertor, receipt)

        // Any other type, including a null documentType, skips this branch.
        if (documentType == ReceiptEntity.Companion.ReceiptType.PROFORMA) {
            provider.setReceiptMeta(upsertor)
            // With no current user, both the name and the id are passed as null.
            ReceiptAdapter().setReceiptUserName(upsertor, provider.model.userService.currentUser?.name)
            ReceiptAdapter().setReceiptUserId(upsertor, provider.model.userService.currentUser?._id)
        }

        upsertor.execute()
    }
}
