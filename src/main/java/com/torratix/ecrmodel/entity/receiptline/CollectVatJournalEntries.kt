/*
 * Appends the VAT journal entries of every non-null receipt line to the list given at
 * construction, in line order, without removing duplicates.
 */
package com.torratix.ecrmodel.entity.receiptline

import com.torratix.ecrmodel.entity.journalentry.VATJournalEntryEntity

internal class CollectVatJournalEntries(val vats: ArrayList<VATJournalEntryEntity>): Function1<List<ReceiptLineEntity?>, Unit> {
    override fun invoke(lines: List<ReceiptLineEntity?>) {
        lines.forEach {
            it?.journalEntryVats?.forEach {
                vats.add(it)
            }
        }
    }
}
