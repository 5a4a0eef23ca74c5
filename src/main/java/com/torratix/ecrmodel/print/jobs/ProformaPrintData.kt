/*
 * Assembles a proforma print: the configured locale, the company, establishment and VAT sections,
 * the proforma receipt, its lines loaded by proformaId and a copy flag.
 */
package com.torratix.ecrmodel.print.jobs

import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.config.sections.CompanyConfigSection
import com.torratix.ecrmodel.config.sections.EstablishmentConfigSection
import com.torratix.ecrmodel.config.sections.VatsConfigSection
import com.torratix.ecrmodel.entity.receipt.ReceiptEntity
import com.torratix.ecrmodel.entity.receiptline.ReceiptLineEntity
import java.util.Locale

class ProformaPrintData(
    defaultLocale: Locale,
    val company: CompanyConfigSection,
    val establishment: EstablishmentConfigSection,
    val proforma: ReceiptEntity,
    val receiptLines: List<ReceiptLineEntity>,
    val receiptIsCopy: Boolean = false,
    val baseCurrency: String,
    val vats: VatsConfigSection)
    : PrintJobData(defaultLocale) {
    companion object {

        fun create(ecrModel: Model, proforma: ReceiptEntity, proformaId: EntityId, printIsCopy: Boolean): ProformaPrintData? {
            val config = ecrModel.configService.config
            // The elvis return makes create yield null when the base currency code is null or
            // blank; the lines come from proformaId, not from the proforma object, and printIsCopy
            // always replaces the receiptIsCopy default.
            return ProformaPrintData(config.general.getLocale(), config.company, config.establishment, proforma, ecrModel.receiptLineProvider.find(proformaId), printIsCopy, ecrModel.configService.config.currency.baseCurrencyCode?.takeIf { it.isNotBlank() } ?: return null, config.vats)
        }
    }
}
