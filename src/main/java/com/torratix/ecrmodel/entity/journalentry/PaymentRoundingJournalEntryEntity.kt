/*
 * A journal entry of type PAYMENT_ROUNDING whose default account is the fixed name
 * "PaymentRounding".
 */
package com.torratix.ecrmodel.entity.journalentry

class PaymentRoundingJournalEntryEntity : JournalEntryEntity() {
    override var type: JournalEntryType = JournalEntryType.PAYMENT_ROUNDING
    override var account: String? = "PaymentRounding"
    var paymentTypeId: String? = null
    var paymentMethodId: String? = null
}
