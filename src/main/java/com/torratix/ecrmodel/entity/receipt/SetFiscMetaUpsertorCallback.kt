/*
 * Merges new fiscal metadata over a receipt's stored fisc_meta and writes the combined map through
 * the upsertor.
 */
package com.torratix.ecrmodel.entity.receipt

import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.storage.MongoDBUpsertor
import java.util.LinkedHashMap

internal class SetFiscMetaUpsertorCallback(
    private val provider: ReceiptProvider,
    private val id: EntityId,
    private val newFiscMeta: Map<String, Any?>
) : (MongoDBUpsertor) -> Unit {

    override fun invoke(upsertor: MongoDBUpsertor) {
        // Starts from a mutable copy of the stored map, or from an empty one if the receipt or its
        // fisc_meta is missing.
        val existing = provider.model.receiptProvider.get(id)?.fisc_meta?.toMutableMap() ?: LinkedHashMap()
        // New values win: stored {a:1,b:2} with {b:3} gives {a:1,b:3}; a null value is kept under
        // its key.
        newFiscMeta.forEach { (k, v) -> existing[k] = v }
        ReceiptAdapter().setFiscMeta(upsertor, existing)
        upsertor.execute()
    }
}
