/*
 * Gathers what a warehouse document printout needs: the company and establishment settings, the
 * locale, the document itself and its items. The companion create looks up the items by document
 * id and always returns an object, even when no items are found.
 */
package com.torratix.ecrmodel.print.jobs

import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.config.sections.CompanyConfigSection
import com.torratix.ecrmodel.config.sections.EstablishmentConfigSection
import com.torratix.ecrmodel.entity.warehousedocument.WarehouseDocumentEntity
import com.torratix.ecrmodel.entity.warehousedocumentitem.WarehouseDocumentItemEntity
import java.util.Locale

class WarehouseDocumentPrintData(
    defaultLocale: Locale,
    val company: CompanyConfigSection,
    val establishment: EstablishmentConfigSection,
    val warehouseDocument: WarehouseDocumentEntity,
    val warehouseDocumentItems: List<WarehouseDocumentItemEntity>
) : PrintJobData(defaultLocale) {

    companion object {
        /**
         * Items are looked up by warehouseDocumentId while warehouseDocumentEntity is stored as
         * given, so both must refer to the same document.
         */
        fun create(
            ecrModel: Model,
            warehouseDocumentEntity: WarehouseDocumentEntity,
            warehouseDocumentId: EntityId
        ): WarehouseDocumentPrintData {
            val config = ecrModel.configService.config
            // orEmpty turns a null lookup result into an empty list, so the printout shows no
            // items instead of failing.
            val warehouseDocumentItems = ecrModel.warehouseDocumentItemProvider.find(warehouseDocumentId).orEmpty()

            return WarehouseDocumentPrintData(
                defaultLocale = config.general.getLocale(),
                company = config.company,
                establishment = config.establishment,
                warehouseDocument = warehouseDocumentEntity,
                warehouseDocumentItems = warehouseDocumentItems
            )
        }
    }

}
