/*
 * Models a payment journal entry and maps payment type ids to and from ledger account names that
 * carry the "payment:" prefix.
 */
package com.torratix.ecrmodel.entity.journalentry

import java.math.BigDecimal

class PaymentJournalEntryEntity : JournalEntryEntity() {
    override var type: JournalEntryType = JournalEntryType.PAYMENT
    var paymentMethod: String = ""
    var paymentMethodId: String? = null
    var currencyUsedCode: String? = null
    var paidInChosenCurrency: BigDecimal? = null
    var totalMoneyReceived: BigDecimal? = null
    var totalMoneyReceivedChange: BigDecimal? = null
    var isSplitAmountAdvanceFinalization: Boolean? = null
    var externalCardPosPayment: Boolean? = null
    var ipsPayment: Boolean? = null
    var initialDeposit: Boolean? = null

    companion object {
        const val ACCOUNT_PREFIX = "payment:"
        fun getAccountFromPaymentTypeId(paymentType: String) = ACCOUNT_PREFIX + paymentType
        /**
         * This reverses getAccountFromPaymentTypeId. For example, "payment:card" gives "card", and
         * "cash", which lacks the prefix, gives an empty string.
         */
        fun getPaymentTypeId(account: String) =
            if (account.startsWith(ACCOUNT_PREFIX)) account.substring(ACCOUNT_PREFIX.length) else ""
    }
}
