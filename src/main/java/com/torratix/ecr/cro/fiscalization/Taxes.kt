/*
 * Holds a receipt's VAT, consumption and other tax groups by string key, plus fees and tax-free
 * and margin amounts, all defaulting to empty or zero.
 */
package com.torratix.ecr.cro.fiscalization

import com.torratix.ecr.cro.fiscalization.model.FeeType

import java.math.BigDecimal
import java.util.HashMap

data class Taxes(
        val vats: HashMap<String, VatInfo> = hashMapOf(),
        val consumptionTaxes: HashMap<String, VatInfo> = hashMapOf(),
        val otherTaxes: HashMap<String, VatInfo> = hashMapOf(),
        val fees: HashMap<String, FeeType> = hashMapOf(),
        val taxFreeAmount: BigDecimal = BigDecimal.ZERO,
        val marginAmount: BigDecimal = BigDecimal.ZERO)
