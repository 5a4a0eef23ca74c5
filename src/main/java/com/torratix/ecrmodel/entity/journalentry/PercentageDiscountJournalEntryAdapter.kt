/*
 * An adapter for receipt-line percentage discounts that adds one setter on top of the shared
 * journal entry adapter. It writes the discount percentage through an upsertor the caller
 * supplies.
 */
package com.torratix.ecrmodel.entity.journalentry

import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.storage.MongoDBTransaction
import com.torratix.ecrmodel.storage.MongoDBUpsertor
import java.math.BigDecimal

class PercentageDiscountJournalEntryAdapter(transaction: MongoDBTransaction?, _id: EntityId?) :
    ReceiptLineJournalEntryAdapter(transaction, _id) {

    constructor() : this(null, null)

    /**
     * A null percentage is passed to the upsertor unchanged.
     */
    fun setPercentage(upsertor: MongoDBUpsertor, percentage: BigDecimal?) {
        upsertor.set("percentage", percentage)
    }
}
