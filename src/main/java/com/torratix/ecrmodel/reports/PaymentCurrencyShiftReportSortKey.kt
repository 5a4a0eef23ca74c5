/*
 * Sort key that picks a payment report's currency to order shift reports by.
 */
package com.torratix.ecrmodel.reports

object PaymentCurrencyShiftReportSortKey : (ShiftPaymentMethodReport) -> Comparable<*>? {
    override fun invoke(report: ShiftPaymentMethodReport) = report.paymentCurrency
}
