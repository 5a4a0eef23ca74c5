/*
 * A journal entry of type TIP posted to the "Tip" account. It carries the tip amount, its
 * currency, its payment method details, whether it was fiscalized, and a count of fiscalization
 * attempts.
 */
package com.torratix.ecrmodel.entity.journalentry

import java.math.BigDecimal

class TipJournalEntryEntity : JournalEntryEntity() {
    override var type: JournalEntryType = JournalEntryType.TIP
    override var account: String? = "Tip"
    var tipAmount: BigDecimal? = null
    var tipFiscalized: Boolean? = null
    var tipPaymentMethod: String = ""
    var tipPaymentMethodId: String? = null
    var tipPaymentMethodType: String = ""
    var tipCurrencyCode: String? = null
    var fiscalizationAttempt: Int? = null
}
