/*
 * Holds what is needed to print a book of goods for a date range: company and establishment
 * settings, untyped book items, and a services flag. The companion factory reads the locale,
 * company and establishment from the model's configuration. Because services is a var, it can be
 * changed after creation.
 */
package com.torratix.ecrmodel.print.jobs

import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.config.sections.CompanyConfigSection
import com.torratix.ecrmodel.config.sections.EstablishmentConfigSection
import java.util.Date
import java.util.Locale

class BookOfGoodsPrintData(
        defaultLocale: Locale,
        val company: CompanyConfigSection,
        val establishment: EstablishmentConfigSection,
        val bookItems: List<Any>,
        val startDate: Date,
        val endDate: Date,
        var services: Boolean
) : PrintJobData(defaultLocale) {

    companion object {

        fun create(
                ecrModel: Model,
                bookItems: List<Any>,
                startDate: Date,
                endDate: Date,
                services: Boolean
        ): BookOfGoodsPrintData? {
            val config = ecrModel.configService.config

            // An empty item list gives null, so no print data exists without items.
            return if (bookItems.isNotEmpty())
                BookOfGoodsPrintData(
                        config.general.getLocale(),
                        config.company,
                        config.establishment,
                        bookItems,
                        startDate,
                        endDate,
                        services)
            else null
        }
    }
}
