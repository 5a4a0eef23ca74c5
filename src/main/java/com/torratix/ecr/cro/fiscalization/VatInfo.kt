package com.torratix.ecr.cro.fiscalization

import java.math.BigDecimal

// specific VAT or tax group containing totals, included in group
class VatInfo(
    var vatBase: BigDecimal,
    var tax: BigDecimal,
    var total: BigDecimal,
    var taxRate: BigDecimal
) {
    /**
     * The rate is left untouched; callers must only add amounts belonging to this same rate.
     */
    fun add(taxBase: BigDecimal, tax: BigDecimal, price: BigDecimal) {
        this.vatBase = this.vatBase.add(taxBase)
        this.tax = this.tax.add(tax)
        this.total = this.total.add(price)
    }
}
