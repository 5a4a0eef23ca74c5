/*
 * Holds what a low-stock report print needs: the configured locale, the company and establishment
 * sections, the item list and the lowStockPrint flag, all handed over by create.
 */
package com.torratix.ecrmodel.print.jobs

import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.config.sections.CompanyConfigSection
import com.torratix.ecrmodel.config.sections.EstablishmentConfigSection
import java.util.Locale

class LowStockPrintData(defaultLocale: Locale,
                        val company: CompanyConfigSection,
                        val establishment: EstablishmentConfigSection,
                        val lowStockItems: List<Any>,
                        val lowStockPrint : Boolean
  )
: PrintJobData(defaultLocale) {
    companion object {

        fun create(ecrModel: Model, lowStockItems: List<Any>, lowStockPrint : Boolean): LowStockPrintData? {
            val config = ecrModel.configService.config

            // An empty item list returns null rather than data for a blank report; the items are
            // typed as Any, so this class never looks inside them.
            return if (lowStockItems.isNotEmpty()) LowStockPrintData(config.general.getLocale(), config.company, config.establishment, lowStockItems, lowStockPrint)
            else null
        }
    }
}
