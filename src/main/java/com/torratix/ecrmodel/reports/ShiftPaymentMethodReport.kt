/*
 * Holds one payment method's shift gross, in base and payment currency, and orders rows by method
 * name.
 */
package com.torratix.ecrmodel.reports

import java.math.BigDecimal

data class ShiftPaymentMethodReport(
    var paymentMethod: String? = null,
    var paymentMethodId: String? = null,
    var gross: BigDecimal? = null,
    var paymentCurrency: String? = null,

    var grossInCurrency: BigDecimal? = null,
) : Comparable<ShiftPaymentMethodReport> {

    override fun compareTo(other: ShiftPaymentMethodReport): Int {
        // A null own name gives -1 even against another null; a null other name compares as empty,
        // so "Cash" against null is positive.
        val rc = this.paymentMethod?.compareTo(other.paymentMethod ?: "") ?: -1
        if (rc != 0) return rc
        // With equal names, any difference in the fields below gives -1; paymentMethodId is never
        // compared.
        if (this.gross != other.gross) return -1
        if (this.paymentCurrency != other.paymentCurrency) return -1
        if (this.grossInCurrency != other.grossInCurrency) return -1
        return 0
    }
}
