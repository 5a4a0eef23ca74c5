/*
 * A common adapter base for journal entries that belong to a single receipt line.
 */
package com.torratix.ecrmodel.entity.journalentry

import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.storage.MongoDBTransaction

abstract class ReceiptLineJournalEntryAdapter(transaction: MongoDBTransaction?, _id: EntityId?) :
    JournalEntryAdapter(transaction, _id)
