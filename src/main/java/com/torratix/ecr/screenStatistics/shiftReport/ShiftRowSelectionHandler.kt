/*
 * Handles a shift row click by storing the index on the adapter, letting the fragment mark the
 * row, saving the shift as selected and showing its report.
 */
package com.torratix.ecr.screenStatistics.shiftReport

import com.torratix.ecrmodel.entity.eventLog.Shift

internal class ShiftRowSelectionHandler(
        private val adapter: ShiftListAdapter,
        private val fragment: ShiftReportFragment) : (Shift, Int) -> Unit {
    override fun invoke(shift: Shift, index: Int) {
        adapter.selectedItemIndex = index
        fragment.setSelectedRow(adapter, index)

        fragment.selectedShift = shift

        fragment.displayReportByShift(fragment.selectedShift)
    }
}
