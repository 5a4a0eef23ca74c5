package com.torratix.ecrmodel.entity.journalentry

import android.util.Log
import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.entity.Entity
import java.io.Serializable
import java.math.BigDecimal

/**
 * A journal entry is an instance of a product being posted in a receipt.
 */
abstract class JournalEntryEntity : Entity(), Serializable {

    companion object {
        const val TAG = "JournalEntryEntity"
    }

    override var _id: EntityId? = null

    abstract var type: JournalEntryType

    var description: String? = ""

    var receiptId: EntityId? = null

    var baseCurrency: String? = null

    /** The ID from which the record was duplicated */
    var master: EntityId? = null

    /** The account name the object is being posted to */
    open var account: String? = null

    var productId: EntityId? = null

    // the quantity printed to positions, meals etc
    var printedOrderQuantity: BigDecimal? = null

    var rate: BigDecimal? = null

    var quantity: BigDecimal? = null

    var removed: Boolean? = false

    // username of the user who created this journal entry
    var userName: String? = null
    var oldManualReceipt: String? = null
    var additionalJournalEntity: AdditionalJournalEntity? = null
    var shiftId: EntityId? = null
    var archived: Boolean? = null
    var productClassification: String? = null
    var productCode: String? = null

    /**
     * Returns -1 as a sentinel when quantity or rate is missing, so callers summing totals must
     * filter it out. Example: rate 2.50, quantity 3 gives 7.50.
     */
    val total: BigDecimal
        get() {
        if (quantity == null) {
            Log.e(TAG, "Quantity is missing in $this")
            return BigDecimal(-1)
        }

        if (rate == null) {
            Log.e(TAG, "Rate is missing in $this")
            return BigDecimal(-1)
        }

        // Both values are known non-null here; the fallbacks cannot be reached.
        return rate?.multiply(quantity ?: BigDecimal(-1)) ?: BigDecimal(-1)
    }
}
