/*
 * Discount receipt line: the type is fixed to DISCOUNT and the account defaults to Discounts,
 * which subclasses may override.
 */
package com.torratix.ecrmodel.entity.journalentry

open class DiscountJournalEntryEntity() : ReceiptLineJournalEntryEntity() {

    override var type: JournalEntryType = JournalEntryType.DISCOUNT

    override var account: String? = "Discounts"

    companion object {
        const val account = "Discounts"
    }
}
