/*
 * Mirrors CroVatGroup's gross, net and VAT formulas under its own ID. It rounds net half-up to two
 * decimals rather than four, so gross 100 at rate 0.25 gives net 80.00.
 */
package com.torratix.ecr.cro.vats

import com.torratix.ecrmodel.vats.VATGroup
import java.math.BigDecimal
import java.math.RoundingMode

class MockVatGroup : VATGroup() {
    override val id: String = ID

    override fun grossToNet(grossPrice: BigDecimal, vatRate: BigDecimal): BigDecimal =
         grossPrice.divide(BigDecimal.ONE + vatRate, 2, RoundingMode.HALF_UP)

    override fun netToGross(netPrice: BigDecimal, vatRate: BigDecimal): BigDecimal =
        netPrice.multiply(BigDecimal.ONE + vatRate)
            .setScale(2, RoundingMode.HALF_UP)

    override fun grossToVatAmount(
        grossPrice: BigDecimal,
        vatRate: BigDecimal,
        totalVatRate: BigDecimal
    ): BigDecimal =
            (vatRate * grossPrice).divide(totalVatRate.plus(BigDecimal.ONE), 4)

    companion object { const val ID = "MockVatGroup" }
}
