/*
 * Adds amount-discount setters to the receipt-line adapter; each one stages a single value in the
 * given upsertor, keyed by the matching entity property name, so the keys follow renames of those
 * properties.
 */
package com.torratix.ecrmodel.entity.journalentry

import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.storage.MongoDBTransaction
import com.torratix.ecrmodel.storage.MongoDBUpsertor
import java.math.BigDecimal

class AmountDiscountJournalEntryAdapter(transaction: MongoDBTransaction?, _id: EntityId?)
    : ReceiptLineJournalEntryAdapter(transaction, _id) {

    constructor() : this(null, null)


    fun setVat(upsertor: MongoDBUpsertor, vat: BigDecimal?) {
        upsertor[AmountDiscountJournalEntryEntity::vat.name] = vat
    }

    fun setAmount(upsertor: MongoDBUpsertor, amount: BigDecimal?) {
        // The amount goes under the grossAmount key, not under amount.
        upsertor[AmountDiscountJournalEntryEntity::grossAmount.name] = amount
    }
}
