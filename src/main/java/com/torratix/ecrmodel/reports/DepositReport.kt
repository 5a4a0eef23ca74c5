package com.torratix.ecrmodel.reports

import java.math.BigDecimal
import java.util.Date

/**
 * One cash deposit: when it was recorded, by whom, and the amount.
 */
data class DepositReport(
    var time: Date? = null,
    var username: String? = null,
    var deposit: BigDecimal? = null,
) : Comparable<DepositReport> {

    /**
     * Ordered by time, then user name and amount; the report tables need the ordering.
     */
    override fun compareTo(other: DepositReport): Int =
        compareValuesBy(this, other, { it.time }, { it.username }, { it.deposit })
}
