/*
 * A concrete receipt-line adapter for rounding entries, with a no-argument constructor that passes
 * nulls.
 */
package com.torratix.ecrmodel.entity.journalentry

import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.storage.MongoDBTransaction

class RoundingJournalEntryAdapter(transaction: MongoDBTransaction?, _id: EntityId?) :
    ReceiptLineJournalEntryAdapter(transaction, _id) {

    constructor() : this(null, null)
}
