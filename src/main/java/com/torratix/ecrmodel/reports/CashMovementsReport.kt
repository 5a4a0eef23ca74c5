package com.torratix.ecrmodel.reports

import java.math.BigDecimal

/**
 * Cash payments of one user in a shift, or the total row when username is the total label.
 */
data class CashMovementsReport(
    var username: String? = null,
    var gross: BigDecimal? = null,
) : Comparable<CashMovementsReport> {

    /**
     * Ordered by user name, then by amount; the report tables need the ordering.
     */
    override fun compareTo(other: CashMovementsReport): Int =
        compareValuesBy(this, other, { it.username }, { it.gross })
}
