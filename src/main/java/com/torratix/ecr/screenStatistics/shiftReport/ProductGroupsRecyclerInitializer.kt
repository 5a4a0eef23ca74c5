/*
 * When invoked with a context, sets up the fragment's product group recycler with a vertical
 * linear layout and a ProductsGroupReportAdapter. The adapter uses the fragment's price formatter,
 * its model and the grouped product list.
 */
package com.torratix.ecr.screenStatistics.shiftReport

import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.torratix.ecr.R
import com.torratix.ecrmodel.reports.ShiftProductReport

internal class ProductGroupsRecyclerInitializer(
        private val fragment: ShiftReportFragment,
        private val listOfGroupedProducts: List<Pair<String, List<ShiftProductReport>>>): (Context) -> Unit {

    override fun invoke(context: Context) {
        // requireView throws if the fragment has no view, while a missing recycler only skips the
        // assignment.
        fragment.requireView().findViewById<RecyclerView>(R.id.productGroupReportRecycler)?.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        fragment.requireView().findViewById<RecyclerView>(R.id.productGroupReportRecycler)?.adapter = ProductsGroupReportAdapter(fragment.priceFormatter, fragment.ecrModel, listOfGroupedProducts)
    }
}
