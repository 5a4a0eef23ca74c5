/*
 * Marks an existing VAT journal entry as removed by setting its removed flag, then writes it
 * through the given upsertor.
 */
package com.torratix.ecrmodel.entity.receiptline

import com.torratix.ecrmodel.entity.journalentry.VATJournalEntryAdapter
import com.torratix.ecrmodel.storage.MongoDBUpsertor

internal class VatRemovalUpsert(
    private val vatAdapter: VATJournalEntryAdapter
) : (MongoDBUpsertor) -> Unit {
    override fun invoke(upsertor: MongoDBUpsertor) {
        vatAdapter.setRemoved(upsertor, true)
        upsertor.execute()
    }
}
