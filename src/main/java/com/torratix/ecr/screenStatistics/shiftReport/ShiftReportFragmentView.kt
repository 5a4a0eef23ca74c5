/*
 * Declares what the shift report screen must do: show the VAT table for a date range, and prepare
 * and print reports.
 */
package com.torratix.ecr.screenStatistics.shiftReport

import com.torratix.ecr.BaseView
import java.util.Date

interface ShiftReportFragmentView : BaseView<ShiftReportFragmentPresenter> {
    fun displayDataTableVatReport(startDate: Date?, endDate: Date?)
    fun prepareForPrint()
    fun printReport(simplified: Boolean = false)
    fun printVatReport()
}
