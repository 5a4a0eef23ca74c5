/*
 * Reads and writes receipt settings as single items found with findConfigItem, casting each and
 * giving null when missing or mismatched. Numbers are read through Number, so a value stored as an
 * Integer, Long or Double still converts. The manual numbering start is always written as three
 * keys in one setValues call, so the start, its time and its index are stored together. The
 * one-off fix flags record completed work.
 */
package com.torratix.ecrmodel.config.sections

import com.torratix.ecrmodel.ECRError
import com.torratix.ecrmodel.config.ConfigSection
import com.torratix.ecrmodel.config.ConfigService
import com.torratix.ecrmodel.config.Configurable

import java.util.Date

/**
 * Receipt settings: the default invoice type, a manually set start of receipt numbering, archiving,
 * and flags recording which one-off receipt data fixes have been done.
 */
class ReceiptsConfigSection(configService: ConfigService) : ConfigSection<Configurable>(configService) {

    companion object {
        const val TAG = "ReceiptsConfigSection"
        const val SECTION_ID = "receipts"

        const val KEY_INVOICE_TYPE = "invoiceType"
        const val KEY_MANUAL_RECEIPT_NUMBER_START = "manualReceiptNumberStart"
        const val KEY_MANUAL_RECEIPT_NUMBER_START_DATE = "manualReceiptNumberStartDate"
        const val KEY_MANUAL_RECEIPT_START_INDEX = "manualReceiptStartIndex"
        const val KEY_RECEIPT_YEAR_ADDED = "receiptYearAdded"
        const val KEY_FIX_NO_USER_ID_RECEIPTS = "fixNoUserIdReceipts"
        const val KEY_FIX_NON_VAT_PAYER_RECEIPT_JOURNALS = "fixNonVatPayerReceiptJournals"
        const val KEY_ARCHIVE_RECEIPTS = "archiveReceipts"
    }

    override val sectionId = SECTION_ID

    override val validKeys = listOf(
        KEY_INVOICE_TYPE,
        KEY_MANUAL_RECEIPT_NUMBER_START,
        KEY_MANUAL_RECEIPT_NUMBER_START_DATE,
        KEY_MANUAL_RECEIPT_START_INDEX,
        KEY_RECEIPT_YEAR_ADDED,
        KEY_FIX_NO_USER_ID_RECEIPTS,
        KEY_FIX_NON_VAT_PAYER_RECEIPT_JOURNALS,
        KEY_ARCHIVE_RECEIPTS
    )

    override fun createConfigurable(): Configurable? = null

    private fun value(key: String): Any? = findConfigItem(key)?.value

    /**
     * Name of the default invoice type (R, R1 or R2).
     */
    val invoiceType: String?
        get() = value(KEY_INVOICE_TYPE) as? String

    /**
     * The number the receipt numbering was set to start from.
     */
    val manualReceiptNumberStart: Int?
        get() = (value(KEY_MANUAL_RECEIPT_NUMBER_START) as? Number)?.toInt()

    /**
     * When the manual start was set, in epoch milliseconds.
     */
    val manualReceiptNumberStartDate: Long?
        get() = (value(KEY_MANUAL_RECEIPT_NUMBER_START_DATE) as? Number)?.toLong()

    /**
     * Index of the last closed receipt when the manual start was set.
     */
    val manualReceiptStartIndex: Int?
        get() = (value(KEY_MANUAL_RECEIPT_START_INDEX) as? Number)?.toInt()

    /**
     * Null until setYearAdded has written true.
     */
    val receiptYearAdded: Boolean?
        get() = value(KEY_RECEIPT_YEAR_ADDED) as? Boolean

    /**
     * The setter passes no completion, so whether the flag was stored is not reported to the
     * caller.
     */
    var fixNoUserIdReceipts: Boolean?
        get() = value(KEY_FIX_NO_USER_ID_RECEIPTS) as? Boolean
        set(done) {
            setValues(mapOf(KEY_FIX_NO_USER_ID_RECEIPTS to done))
        }

    /**
     * Only read here; no member of this class sets this flag.
     */
    fun fixNonVatPayerReceiptJournals(): Boolean? = value(KEY_FIX_NON_VAT_PAYER_RECEIPT_JOURNALS) as? Boolean

    /**
     * Null, not false, when archiving was never configured.
     */
    fun canArchiveReceipts(): Boolean? = value(KEY_ARCHIVE_RECEIPTS) as? Boolean

    /**
     * Records that the year has been added to all receipt numbers.
     */
    fun setYearAdded(completion: (ECRError?) -> Unit = {}) {
        // Always writes true; this class has no way to set the flag back to false.
        setValues(mapOf(KEY_RECEIPT_YEAR_ADDED to true), completion)
    }

    /**
     * Makes receipt numbering restart from start after the receipt with the given index; the
     * current time is stored as the moment of the change.
     */
    fun setManualReceiptNumberStart(start: Int, index: Int, completion: (ECRError?) -> Unit = {}) {
        // One map, so all three values go to setValues together; e.g. start 1 and index 250 set at
        // time t make numbering restart at 1 after receipt index 250, with t stored in epoch
        // milliseconds.
        setValues(
            mapOf(
                KEY_MANUAL_RECEIPT_NUMBER_START to start,
                KEY_MANUAL_RECEIPT_NUMBER_START_DATE to Date().time,
                KEY_MANUAL_RECEIPT_START_INDEX to index
            ),
            completion
        )
    }
}
