/*
 * Extension functions that fill the shift report screen. One sets up the product group recycler,
 * and the other writes the turnover value, showing a dash when it is null.
 */
package com.torratix.ecr.screenStatistics.shiftReport

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.torratix.ecr.R
import com.torratix.ecrmodel.reports.ShiftProductReport
import com.google.android.material.textview.MaterialTextView
import java.math.BigDecimal

internal fun ShiftReportFragment.displayShiftReportPerGroupedProducts(listOfGroupedProducts: List<Pair<String, List<ShiftProductReport>>>?) {

    if (!listOfGroupedProducts.isNullOrEmpty()) {
        // For each group, a new initializer for the whole list is passed to accessView. The loop
        // returns as soon as isTaskStopped reports true.
        for (group in listOfGroupedProducts) {
            when {
                isTaskStopped() -> return
                else -> accessView(ProductGroupsRecyclerInitializer(this, listOfGroupedProducts))
            }
        }
    } else {
        // Null or empty input still installs an adapter with an empty list, but only while a
        // context is attached.
        context?.let {
            requireView().findViewById<RecyclerView>(R.id.productGroupReportRecycler)?.layoutManager = LinearLayoutManager(it, RecyclerView.VERTICAL, false)
            requireView().findViewById<RecyclerView>(R.id.productGroupReportRecycler)?.adapter = ProductsGroupReportAdapter(priceFormatter, ecrModel, emptyList())
        }
    }
}

internal fun ShiftReportFragment.displayTurnoverReport(turnoverSum: BigDecimal?) {
    turnoverSum?.let {
        requireView().findViewById<MaterialTextView>(R.id.turnoverValue)?.text = priceFormatter.baseCurrencyFormattedText(it, ecrModel)
    } ?: requireView().findViewById<MaterialTextView>(R.id.turnoverValue)?.run {
        text = getString(R.string.dash)
    }
}
