/*
 * Holds one user's tip gross for a shift in a payment currency and method, ordered by username and
 * then currency.
 */
package com.torratix.ecrmodel.reports

import java.math.BigDecimal

data class TipShiftReport(
    var username: String? = null,
    var gross: BigDecimal? = null,
    var paymentCurrency: String? = null,
    var grossInCurrency: BigDecimal? = null,
    var paymentMethod: String? = null,
) : Comparable<TipShiftReport> {

    override fun compareTo(other: TipShiftReport): Int {
        // A null own username gives -1 even against null; a null other username compares as the
        // empty string.
        val rc1 = this.username?.compareTo(other.username ?: "") ?: -1
        if (rc1 != 0) return rc1

        val rc2 = this.paymentCurrency?.compareTo(other.paymentCurrency ?: "") ?: -1
        if (rc2 != 0) return rc2

        // gross and paymentMethod take no part; only a grossInCurrency difference, giving -1.
        if (this.grossInCurrency != other.grossInCurrency) return -1

        return 0
    }
}
