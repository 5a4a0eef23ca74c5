/*
 * Bundles what a receipt printout needs: company, establishment and VAT settings, the receipt with
 * its lines and payments, the base and paid-with currency codes, and the copy and signature flags.
 * The companion create reads the settings and currency from the model's configuration and looks up
 * lines and payments by receipt id. It returns null instead of an object when either currency code
 * is blank.
 */
package com.torratix.ecrmodel.print.jobs

import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.config.sections.CompanyConfigSection
import com.torratix.ecrmodel.config.sections.EstablishmentConfigSection
import com.torratix.ecrmodel.config.sections.VatsConfigSection
import com.torratix.ecrmodel.entity.journalentry.PaymentJournalEntryAdapter
import com.torratix.ecrmodel.entity.journalentry.PaymentJournalEntryEntity
import com.torratix.ecrmodel.entity.receipt.ReceiptEntity
import com.torratix.ecrmodel.entity.receiptline.ReceiptLineEntity
import java.util.Locale

class ReceiptPrintData(
    defaultLocale: Locale,
    val company: CompanyConfigSection,
    val establishment: EstablishmentConfigSection,
    val receipt: ReceiptEntity,
    val receiptLines: List<ReceiptLineEntity>,
    val payments: List<PaymentJournalEntryEntity>,
    val vats: VatsConfigSection,
    val baseCurrency: String,
    val paidWithCurrency: String,
    val receiptIsCopy: Boolean = false,
    val printSignature: Boolean = false
) : PrintJobData(defaultLocale) {

    companion object {
        /**
         * receiptId drives the line and payment lookups while receiptEntity is stored as given, so
         * both must refer to the same receipt.
         */
        fun create(
            ecrModel: Model,
            receiptEntity: ReceiptEntity,
            receiptId: EntityId,
            isCopy: Boolean,
            printSignature: Boolean,
            paidWithCurrency: String
        ): ReceiptPrintData? {
            val config = ecrModel.configService.config
            val receiptLines = ecrModel.receiptLineProvider.find(receiptId)
            val payments = PaymentJournalEntryAdapter().findUnreturnedPaymentsOfReceipt(receiptId)
            val baseCurrency = ecrModel.configService.config.currency.getBaseCurrencyCode()

            // These checks run after the lookups, so a null result still costs the line and
            // payment queries; a code of only spaces, such as " ", counts as blank and gives null.
            if (paidWithCurrency.isBlank()) return null
            // isNullOrBlank also rejects a null code, so the baseCurrency passed below is never
            // null or blank.
            if (baseCurrency.isNullOrBlank()) return null

            return ReceiptPrintData(
                defaultLocale = config.general.getLocale(),
                company = config.company,
                establishment = config.establishment,
                receipt = receiptEntity,
                receiptLines = receiptLines,
                payments = payments,
                vats = config.vats,
                baseCurrency = baseCurrency,
                paidWithCurrency = paidWithCurrency,
                receiptIsCopy = isCopy,
                printSignature = printSignature
            )
        }
    }
}
