/*
 * Converts between gross, net and VAT amounts for a rate given as a fraction, such as 0.25,
 * rounding half-up. Net and VAT portions keep four decimals and gross keeps two.
 */
package com.torratix.ecr.cro.vats

import com.torratix.ecrmodel.vats.VATGroup
import java.math.BigDecimal
import java.math.RoundingMode

class CroVatGroup : VATGroup() {
    override val id: String = ID

    override fun grossToNet(grossPrice: BigDecimal, vatRate: BigDecimal): BigDecimal {
        // Divide amount by: 1.vatrate
        return grossPrice.divide(BigDecimal.ONE.plus(vatRate), 4, RoundingMode.HALF_UP)
    }

    override fun netToGross(netPrice: BigDecimal, vatRate: BigDecimal): BigDecimal {
        // Multiply amount by: 1.vatrate
        return netPrice.multiply(BigDecimal.ONE.plus(vatRate))
                .setScale(2, RoundingMode.HALF_UP)
    }

    /**
     * Takes one rate's share out of a gross price that carries several rates. For example, gross
     * 130 with rate 0.25 and total 0.30 gives 0.25 × 130 / 1.30 = 25.0000.
     */
    override fun grossToVatAmount(
        grossPrice: BigDecimal,
        vatRate: BigDecimal,
        totalVatRate: BigDecimal
    ): BigDecimal {
        // Multiply gross amount by: vatrate and divide by: 1.totalvatrate
        return (vatRate * grossPrice).divide(totalVatRate.plus(BigDecimal.ONE), 4, RoundingMode.HALF_UP)
    }

    companion object { const val ID = "CROVAT" }
}
