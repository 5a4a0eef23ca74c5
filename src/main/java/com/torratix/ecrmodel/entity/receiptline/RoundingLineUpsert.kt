/*
 * Stages a rounding journal entry for one receipt line, linked to its item entry by the master id,
 * and writes it with the upsertor's execute. The quantity is fixed at one, so the rounding value
 * is carried by the rate alone.
 */
package com.torratix.ecrmodel.entity.receiptline

import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.entity.journalentry.JournalEntryType
import com.torratix.ecrmodel.entity.journalentry.RoundingJournalEntryAdapter
import com.torratix.ecrmodel.storage.MongoDBUpsertor
import java.math.BigDecimal

internal class RoundingLineUpsert(
    private val roundingAdapter: RoundingJournalEntryAdapter,
    private val newRounding: BigDecimal,
    private val itemJEEId: EntityId,
    private val receiptId: EntityId,
    private val baseCurrency: String?,
    private val receiptLineEntity: ReceiptLineEntity
) : (MongoDBUpsertor) -> Unit {
    override fun invoke(upsertor: MongoDBUpsertor) {
        roundingAdapter.setType(upsertor, JournalEntryType.ROUNDING.value)
        roundingAdapter.setRate(upsertor, newRounding)

        roundingAdapter.setQuantity(upsertor, 1.toBigDecimal())
        roundingAdapter.setMaster(upsertor, itemJEEId)
        roundingAdapter.setReceiptId(upsertor, receiptId)
        roundingAdapter.setBaseCurrency(upsertor, baseCurrency)
        // A line without an id gets no receipt line link.
        if (receiptLineEntity._id != null) {
            roundingAdapter.setReceiptLineId(upsertor, receiptLineEntity._id!!)
        }
        upsertor.execute()
    }
}
