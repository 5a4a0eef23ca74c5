/*
 * Holds one VAT line of a shift report (a label with net, VAT and gross amounts) that sorts by
 * label.
 */
package com.torratix.ecrmodel.reports

import java.math.BigDecimal

data class VatShiftReport(var label: String? = null,
                          var net:BigDecimal? = null,
                          var vat:BigDecimal? = null,
                          var gross:BigDecimal? = null
): Comparable<VatShiftReport> {

    override fun compareTo(other: VatShiftReport): Int {
        // A missing other label compares as an empty string, so "A" against a null label gives a
        // positive result.
        var retval = if(this.label != null) {
            this.label!!.compareTo(other.label ?: "")
        } else
            -1;
        if(retval != 0)
            return retval

        if(net != other.net)
            return -1
        if(vat != other.vat)
            return -1
        if(gross != other.gross)
            return -1

        return 0
    }
}
