/*
 * Holds one user's shift gross in a payment currency, ordered by username and then currency.
 */
package com.torratix.ecrmodel.reports

import java.math.BigDecimal

data class UserShiftReport(
    var username: String? = null,
    var gross: BigDecimal? = null,
    var paymentCurrency: String? = null,

    var grossInCurrency: BigDecimal? = null,
) : Comparable<UserShiftReport> {

    override fun compareTo(other: UserShiftReport): Int {
        // A null own username gives -1 even against null, while a null other username compares as
        // empty.
        val rc = this.username?.compareTo(other.username ?: "") ?: -1
        if (rc != 0) return rc

        val rc2 = this.paymentCurrency?.compareTo(other.paymentCurrency ?: "") ?: -1
        if (rc2 != 0) return rc2

        // Once username and currency tie, gross is ignored and any grossInCurrency difference
        // gives -1.
        if (this.grossInCurrency != other.grossInCurrency) return -1

        return 0
    }
}
