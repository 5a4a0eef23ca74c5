package com.torratix.ecrmodel.reports

import java.math.BigDecimal

/**
 * Cash in hand for one currency: the amount in that currency and its value in the base currency.
 */
data class CashInHandShiftReport(
    var usedCurrency: String? = null,
    var grossInUsedCurrency: BigDecimal? = null,
    var gross: BigDecimal? = null,
) : Comparable<CashInHandShiftReport> {

    /**
     * Ordered by currency code, then by the amounts; the report tables need the ordering.
     */
    override fun compareTo(other: CashInHandShiftReport): Int =
        compareValuesBy(this, other, { it.usedCurrency }, { it.grossInUsedCurrency }, { it.gross })
}
