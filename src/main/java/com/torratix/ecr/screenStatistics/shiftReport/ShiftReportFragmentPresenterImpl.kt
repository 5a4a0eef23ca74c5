/*
 * Presenter that passes every call unchanged to its view and keeps no state besides that view.
 */
package com.torratix.ecr.screenStatistics.shiftReport

import java.util.Date

open class ShiftReportFragmentPresenterImpl(
        private var view: ShiftReportFragmentView)
    : ShiftReportFragmentPresenter {

    override fun setView(view: ShiftReportFragmentView?) {
        // A null argument is ignored, so the previous view stays attached and keeps receiving
        // calls.
        view?.let { this.view = it }
    }

    override fun printReport(simplified: Boolean) {
        view.printReport(simplified)
    }

    override fun prepareForPrint() {
        view.prepareForPrint()
    }

    override fun displayDataTableVatReport(startDate: Date?, endDate: Date?) {
        view.displayDataTableVatReport(startDate, endDate)
    }

    override fun printVatReport() {
        view.printVatReport()
    }

}
