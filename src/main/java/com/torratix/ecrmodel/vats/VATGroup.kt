/*
 * Defines a VAT calculation, keyed by id, that converts between net price, gross price and VAT
 * amount for given rates.
 */
package com.torratix.ecrmodel.vats

import java.math.BigDecimal

abstract class VATGroup {
    abstract val id: String
    abstract fun netToGross(netPrice: BigDecimal, vatRate: BigDecimal): BigDecimal
    abstract fun grossToNet(grossPrice: BigDecimal, vatRate: BigDecimal): BigDecimal
    abstract fun grossToVatAmount(grossPrice: BigDecimal, vatRate: BigDecimal, totalVatRate: BigDecimal): BigDecimal
}
