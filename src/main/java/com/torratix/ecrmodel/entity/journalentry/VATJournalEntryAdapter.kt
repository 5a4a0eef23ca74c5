/*
 * An adapter for VAT receipt-line entries that stores a tax base through the inherited set helper.
 */
package com.torratix.ecrmodel.entity.journalentry

import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.storage.MongoDBTransaction
import com.torratix.ecrmodel.storage.MongoDBUpsertor
import java.math.BigDecimal

class VATJournalEntryAdapter(transaction: MongoDBTransaction?, _id: EntityId?) :
    ReceiptLineJournalEntryAdapter(transaction, _id) {

    fun setTaxBase(upsertor: MongoDBUpsertor, taxBase: BigDecimal?) {
        set(upsertor, "taxBase", taxBase)
    }
}
