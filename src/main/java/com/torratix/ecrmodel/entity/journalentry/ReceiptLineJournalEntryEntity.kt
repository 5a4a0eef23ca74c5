/*
 * A base for journal entries linked to one receipt line.
 */
package com.torratix.ecrmodel.entity.journalentry

import com.torratix.ecrmodel.EntityId

abstract class ReceiptLineJournalEntryEntity : JournalEntryEntity() {
    var receiptLineId: EntityId? = null
}
