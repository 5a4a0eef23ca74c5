/*
 * Bundles the inputs of a financial turnover summary print with the locale, company and
 * establishment sections read from the current configuration. Callers go through create, which
 * takes the selected receipts, their lines and the optional seller and payment-method filters and
 * passes them on unchanged.
 */
package com.torratix.ecrmodel.print.jobs

import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.config.entities.PaymentMethod
import com.torratix.ecrmodel.config.sections.CompanyConfigSection
import com.torratix.ecrmodel.config.sections.EstablishmentConfigSection
import com.torratix.ecrmodel.entity.receipt.ReceiptEntity
import com.torratix.ecrmodel.entity.receiptline.ReceiptLineEntity
import com.torratix.ecrmodel.user.User
import java.util.Date
import java.util.Locale

class FinancialTurnoverSummaryPrintData(
    defaultLocale: Locale,
    val startDate: Date,
    val endDate: Date,
    val company: CompanyConfigSection,
    val establishment: EstablishmentConfigSection,
    val receipts: List<ReceiptEntity>,
    val seller: User?,
    val paymentMethod: PaymentMethod?,
    val receiptsLines: List<ReceiptLineEntity>,
    val printDayByDay: Boolean
)
    : PrintJobData(defaultLocale) {
    companion object {
        /**
         * The two dates, the seller, the payment method and the printDayByDay flag are stored as
         * given, without checks.
         */
        fun create(ecrModel: Model, receipts: List<ReceiptEntity>, startDate: Date, endDate: Date, seller: User?, paymentMethod: PaymentMethod?, receiptsLines: List<ReceiptLineEntity>, printDayByDay:Boolean): FinancialTurnoverSummaryPrintData? {
            val config = ecrModel.configService.config

            // Only an empty receipt list yields null; an empty receiptsLines list with receipts
            // present still builds the data.
            return if (receipts.isNotEmpty()) FinancialTurnoverSummaryPrintData(config.general.getLocale(), startDate, endDate, config.company, config.establishment, receipts, seller, paymentMethod, receiptsLines, printDayByDay)
            else null
        }
    }
}
