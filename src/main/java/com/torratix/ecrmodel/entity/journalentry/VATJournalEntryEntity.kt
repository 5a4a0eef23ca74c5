/*
 * A VAT journal entry for a receipt line that encodes its VAT id in the account name as "VAT:"
 * plus the id. The entry resolves that id to a configured VAT through the model's config service.
 */
package com.torratix.ecrmodel.entity.journalentry

import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.config.entities.VAT
import java.math.BigDecimal

class VATJournalEntryEntity : ReceiptLineJournalEntryEntity() {
    override var type: JournalEntryType = JournalEntryType.VAT
    var taxExemptReason: String? = null
    var taxBase: BigDecimal? = null

    /**
     * Returns null when there is no model or no account. Otherwise it passes the id taken from the
     * account to the config's VAT lookup.
     */
    fun getVat(ecrModel: Model?): VAT? {
        ecrModel ?: return null
        return getVatId()?.let(ecrModel.configService.config.vats::getVat)
    }


    fun getVatId(): String? = account?.let(Companion::getVatId)

    companion object {
        const val ACCOUNT_PREFIX = "VAT:"
        fun getAccountFromVatId(vatId: String) = ACCOUNT_PREFIX + vatId

        // The literal 4 is the length of ACCOUNT_PREFIX, so the two must change together. For
        // example, "VAT:S1" gives "S1".
        fun getVatId(account: String) = if (account.startsWith(ACCOUNT_PREFIX)) account.substring(4) else ""
    }
}
