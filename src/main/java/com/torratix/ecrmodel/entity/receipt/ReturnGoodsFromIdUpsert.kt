/*
 * Marks the new return receipt with the id of the receipt its goods came from, taken from the
 * first line in the map.
 */
package com.torratix.ecrmodel.entity.receipt

import com.torratix.ecrmodel.storage.MongoDBUpsertor
import com.torratix.ecrmodel.entity.receiptline.ReceiptLineEntity
import java.math.BigDecimal

internal class ReturnGoodsFromIdUpsert(private val currentList: Map<ReceiptLineEntity, Pair<BigDecimal, BigDecimal>>): (MongoDBUpsertor)->Unit {
    override fun invoke(upsertor: MongoDBUpsertor) {
        // The map must not be empty, because first() throws NoSuchElementException on an empty
        // map.
        ReceiptAdapter().setReturnsGoodsFromId(upsertor, currentList.keys.first().receiptId)
        upsertor.execute()
    }
}
