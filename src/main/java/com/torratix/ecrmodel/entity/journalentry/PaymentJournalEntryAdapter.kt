/*
 * Reads and writes payment journal entries tied to one receipt. Each finder builds a BSON filter
 * from the receipt id in binary form and the PAYMENT type value. It hands sort, skip and limit to
 * the inherited find and casts the result to payment entities. The two setters record cancellation
 * links on an upsertor the caller supplies, and the unreturned-payments finder filters on those
 * same fields.
 */
package com.torratix.ecrmodel.entity.journalentry

import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.storage.MongoDBTransaction
import com.torratix.ecrmodel.storage.MongoDBUpsertor
import org.bson.BsonBinary
import org.bson.Document

class PaymentJournalEntryAdapter(transaction: MongoDBTransaction?, _id: EntityId?) :
    JournalEntryAdapter(transaction, _id) {

    constructor() : this(null, null)

    companion object {
        const val DEPOSIT_DESCRIPTION = "deposit"
    }


    /**
     * Matches every payment of the receipt whose description is not "cashReconciliation". A
     * document with no description at all also matches, because $ne matches missing fields.
     */
    fun findPaymentsOfReceipt(
        receiptId: EntityId,
        sort: Document? = null,
        skip: Int? = null,
        limit: Int? = null
    ): List<PaymentJournalEntryEntity> {
        return find(
            Document()
                .append("receiptId", BsonBinary(receiptId.toByteArray()))
                .append("type", JournalEntryType.PAYMENT.value)
                .append("description", Document("\$ne", "cashReconciliation")),
            sort,
            skip,
            limit
        )
            .toList() as List<PaymentJournalEntryEntity>
    }

    /**
     * Narrows findPaymentsOfReceipt by requiring that neither "returns" nor "returnedBy" exists.
     * An entry holding either link is therefore left out, whichever side of the cancellation it is
     * on.
     */
    fun findUnreturnedPaymentsOfReceipt(
        receiptId: EntityId,
        sort: Document? = null,
        skip: Int? = null,
        limit: Int? = null
    ): List<PaymentJournalEntryEntity> {
        return find(
            Document()
                .append("receiptId", BsonBinary(receiptId.toByteArray()))
                .append("type", JournalEntryType.PAYMENT.value)
                .append("returns", Document("\$exists", false))
                .append("returnedBy", Document("\$exists", false))
                .append("description", Document("\$ne", "cashReconciliation")),
            sort,
            skip,
            limit
        )
            .toList() as? List<PaymentJournalEntryEntity> ?: emptyList()
    }

    /**
     * This is the exact complement of findPaymentsOfReceipt within a receipt's payments, so the
     * two results together cover all of them.
     */
    fun findForeignCurrencyReconciliationPayments(
        receiptId: EntityId,
        sort: Document? = null,
        skip: Int? = null,
        limit: Int? = null
    ): List<PaymentJournalEntryEntity> {
        return find(
            Document()
                .append("receiptId", BsonBinary(receiptId.toByteArray()))
                .append("type", JournalEntryType.PAYMENT.value)
                .append("description", "cashReconciliation"),
            sort,
            skip,
            limit
        )
            .toList() as List<PaymentJournalEntryEntity>
    }

    /**
     * The id is stored as BsonBinary, the same encoding the finders compare against.
     */
    fun setReturns(upsertor: MongoDBUpsertor, canceledId: EntityId) {
        upsertor.set("returns", BsonBinary(canceledId.toByteArray()))
    }

    fun setReturnedBy(upsertor: MongoDBUpsertor, cancellingId: EntityId) {
        upsertor.set("returnedBy", BsonBinary(cancellingId.toByteArray()))
    }
}
