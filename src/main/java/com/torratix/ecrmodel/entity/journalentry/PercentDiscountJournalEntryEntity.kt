/*
 * A discount entry whose default account, "PercentDiscounts", is mirrored by a companion constant
 * that needs no instance.
 */
package com.torratix.ecrmodel.entity.journalentry

import java.math.BigDecimal

class PercentDiscountJournalEntryEntity : DiscountJournalEntryEntity() {
    override var account: String? = "PercentDiscounts"
    var percentage: BigDecimal? = null

    companion object {
        const val account = "PercentDiscounts"
    }
}
