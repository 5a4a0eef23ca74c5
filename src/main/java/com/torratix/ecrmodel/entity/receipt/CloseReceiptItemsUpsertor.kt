/*
 * Marks a journal entry closed at the given date on one upsertor and executes it. Depending on the
 * receipt type and receipts, it also adds a training or proforma flag, the old manual receipt
 * number and the e-invoice flag.
 */
package com.torratix.ecrmodel.entity.receipt

import com.torratix.ecrmodel.entity.journalentry.JournalEntryAdapter
import com.torratix.ecrmodel.storage.MongoDBUpsertor
import java.util.Date

internal class CloseReceiptItemsUpsertor(
    private val closeDate: Date,
    private val receiptType: ReceiptEntity.Companion.ReceiptType?,
    private val originalReceipt: ReceiptEntity?,
    private val receipt: ReceiptEntity?
): (MongoDBUpsertor) -> Unit {
    override fun invoke(upsertor: MongoDBUpsertor) {
        JournalEntryAdapter().setClosed(upsertor, true)
        JournalEntryAdapter().setClosedAt(upsertor, closeDate)

        // TRAINING and PROFORMA are exclusive here, and any other type, or null, sets neither
        // flag.
        if (receiptType == ReceiptEntity.Companion.ReceiptType.TRAINING) {
            JournalEntryAdapter().setTraining(upsertor, true)
        } else if (receiptType == ReceiptEntity.Companion.ReceiptType.PROFORMA) {
            JournalEntryAdapter().setProformaJournal(upsertor, true)
        }

        // Carry over the old manual receipt number, preferring the original receipt's.
        if (originalReceipt?.oldSaleManualNumber != null) {
            // The original receipt's number takes precedence. The receipt's own number is used
            // only when there is no original receipt or the original has none.
            JournalEntryAdapter().setOldManualReceiptNumber(upsertor, originalReceipt.oldSaleManualNumber)
        } else if (receipt?.oldSaleManualNumber != null) {
            JournalEntryAdapter().setOldManualReceiptNumber(upsertor, receipt.oldSaleManualNumber)
        }

        // Mark the journal entry as e-invoice when the receipt is one.
        if (receipt?.eInvoice == true) {
            // Only a true flag is written, so a false or null eInvoice leaves the field untouched.
            JournalEntryAdapter().setEInvoice(upsertor, receipt.eInvoice)
        }

        upsertor.execute()
    }
}
