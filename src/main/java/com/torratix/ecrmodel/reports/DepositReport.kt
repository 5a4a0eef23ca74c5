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
)
