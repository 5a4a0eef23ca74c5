/*
 * A ROUNDING journal entry whose default account is "Roundings", also exposed as a constant.
 */
package com.torratix.ecrmodel.entity.journalentry

class RoundingJournalEntryEntity : JournalEntryEntity() {
    override var type: JournalEntryType = JournalEntryType.ROUNDING
    override var account: String? = "Roundings"

    companion object {
        const val account = "Roundings"
    }
}
