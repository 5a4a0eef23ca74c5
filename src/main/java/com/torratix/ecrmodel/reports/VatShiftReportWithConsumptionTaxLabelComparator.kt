/*
 * Orders VatShiftReport entries by label using compareValues, which places null labels before
 * non-null ones.
 */
package com.torratix.ecrmodel.reports

import java.util.Comparator

import kotlin.comparisons.compareValues

class VatShiftReportWithConsumptionTaxLabelComparator<T>: Comparator<VatShiftReport> {
    override fun compare(o1: VatShiftReport, o2: VatShiftReport): Int {
        return compareValues(o1.label, o2.label)
    }
}
