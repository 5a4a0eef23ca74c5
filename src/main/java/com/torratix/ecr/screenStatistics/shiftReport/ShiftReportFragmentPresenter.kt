/*
 * Presenter contract for the shift report screen, covering report printing, print preparation and
 * the VAT report for a date range.
 */
package com.torratix.ecr.screenStatistics.shiftReport

import com.torratix.ecr.BasePresenter
import java.util.Date

interface ShiftReportFragmentPresenter : BasePresenter<ShiftReportFragmentView?> {
    fun printReport(simplified: Boolean = false)
    fun prepareForPrint()
    fun displayDataTableVatReport(startDate: Date?, endDate: Date?)
    fun printVatReport()
}
