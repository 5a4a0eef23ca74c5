/*
 * Holds what is needed to print a summary of receipts for a date range: the receipts, the company
 * and establishment settings, and an optional seller and payment method. The companion factory
 * takes the locale, company and establishment from the model's current configuration and builds
 * the object only when there is at least one receipt.
 */
package com.torratix.ecrmodel.print.jobs

import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.config.entities.PaymentMethod
import com.torratix.ecrmodel.config.sections.CompanyConfigSection
import com.torratix.ecrmodel.config.sections.EstablishmentConfigSection
import com.torratix.ecrmodel.entity.receipt.ReceiptEntity
import com.torratix.ecrmodel.user.User
import java.util.Date
import java.util.Locale

/**
 * The seller and paymentMethod are stored exactly as passed, so null is a valid value for each.
 */
class AllReceiptsSummaryPrintData(
        defaultLocale: Locale,
        val startDate: Date,
        val endDate: Date,
        val company: CompanyConfigSection,
        val establishment: EstablishmentConfigSection,
        val receipts: List<ReceiptEntity>,
        val seller: User?,
        val paymentMethod: PaymentMethod?
) : PrintJobData(defaultLocale) {

    companion object {

        fun create(ecrModel: Model,
                   receipts: List<ReceiptEntity>,
                   startDate: Date,
                   endDate: Date,
                   seller: User?,
                   paymentMethod: PaymentMethod?
        ): AllReceiptsSummaryPrintData? {
            val config = ecrModel.configService.config

            // An empty receipt list returns null instead of an empty summary, so callers must
            // treat null as nothing to print.
            return if (receipts.isNotEmpty())
                        AllReceiptsSummaryPrintData(
                                config.general.getLocale(),
                                startDate,
                                endDate,
                                config.company,
                                config.establishment,
                                receipts,
                                seller,
                                paymentMethod)
                    else null
        }
    }
}
