/*
 * Amount-based discount line that posts to the AmountDiscounts account instead of the parent's
 * Discounts, and carries a VAT value and a gross amount.
 */
package com.torratix.ecrmodel.entity.journalentry

import java.math.BigDecimal

class AmountDiscountJournalEntryEntity() :
        DiscountJournalEntryEntity() {

    /** Override binding default value */
    override var account: String? = AmountDiscountJournalEntryEntity.account

    var vat: BigDecimal? = null

    var grossAmount: BigDecimal? = null

    companion object {
        const val account = "AmountDiscounts"
    }
}
