/*
 * Sort key that picks a payment report's method to order shift reports by.
 */
package com.torratix.ecrmodel.reports

object PaymentMethodShiftReportSortKey : (ShiftPaymentMethodReport) -> Comparable<*>? {
    override fun invoke(report: ShiftPaymentMethodReport) = report.paymentMethod
}
