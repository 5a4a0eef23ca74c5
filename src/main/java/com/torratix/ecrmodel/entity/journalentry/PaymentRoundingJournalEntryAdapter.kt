/*
 * Looks up payment rounding journal entries for a receipt through the inherited find. The receipt
 * id is encoded in binary, as the payment adapter does.
 */
package com.torratix.ecrmodel.entity.journalentry

import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.storage.MongoDBTransaction
import org.bson.BsonBinary
import org.bson.Document

class PaymentRoundingJournalEntryAdapter(transaction: MongoDBTransaction?, _id: EntityId?) :
    JournalEntryAdapter(transaction, _id) {

    constructor() : this(null, null)

    /**
     * Filters on the receipt id and the PAYMENT_ROUNDING type only. Unlike the payment finders, it
     * applies no description condition.
     */
    fun findPaymentRoundingsOfReceipt(
        receiptId: EntityId,
        sort: Document? = null,
        skip: Int? = null,
        limit: Int? = null
    ): List<PaymentRoundingJournalEntryEntity> {
        return find(
            Document()
                .append("receiptId", BsonBinary(receiptId.toByteArray()))
                .append("type", JournalEntryType.PAYMENT_ROUNDING.value),
            sort,
            skip,
            limit
        ).toList() as List<PaymentRoundingJournalEntryEntity>
    }
}
