/*
 * Holds a product's optional tax exemption, the reason for it and its consumption tax rate. String
 * constants match each property's name.
 */
package com.torratix.ecrmodel.entity.catalogItem

import java.io.Serializable
import java.math.BigDecimal

class CroatiaProductCatalogItemEntity(
        var exemptFromTax: Boolean? = null,
        var exemptFromTaxReason: String? = null,
        var consumptionTaxRate: BigDecimal? = null
) : Serializable {

    companion object {
        // Fields
        const val FNExemptFromTax = "exemptFromTax"
        const val FNExemptFromTaxReason = "exemptFromTaxReason"
        const val FNConsumptionTaxRate = "consumptionTaxRate"
    }
}
