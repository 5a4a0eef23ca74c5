/*
 * Carries a price-change list print with the configured locale and the company and establishment
 * sections.
 */
package com.torratix.ecrmodel.print.jobs

import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.config.sections.CompanyConfigSection
import com.torratix.ecrmodel.config.sections.EstablishmentConfigSection
import java.util.Locale

class PriceChangePrintData(defaultLocale: Locale,
                        val company: CompanyConfigSection,
                        val establishment: EstablishmentConfigSection,
                        val priceChangeItems: List<Any>
)
    : PrintJobData(defaultLocale) {
        companion object {
            fun create(ecrModel: Model, priceChangeItems: List<Any>): PriceChangePrintData? {
                val config = ecrModel.configService.config

                // Returns null for an empty list, so no empty price-change print is built; a list
                // of one entry already produces data.
                return if (priceChangeItems.isNotEmpty()) PriceChangePrintData(config.general.getLocale(), config.company, config.establishment, priceChangeItems)
                else null
            }
        }
}
