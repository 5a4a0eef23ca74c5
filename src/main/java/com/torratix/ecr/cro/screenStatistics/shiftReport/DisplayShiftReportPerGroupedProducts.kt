/*
 * Fills the product-group report list of a ShiftReportFragmentCro with one
 * ProductsGroupReportAdapterCro over the grouped shift products for a date range. An empty list
 * still installs an adapter with no rows, so groups left from an earlier report disappear.
 */
package com.torratix.ecr.cro.screenStatistics.shiftReport

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.torratix.ecr.cro.R
import com.torratix.ecrmodel.reports.ShiftProductReport
import java.util.Date

internal fun ShiftReportFragmentCro.displayShiftReportPerGroupedProducts(
    listOfGroupedProducts: List<Pair<String?, List<ShiftProductReport>>>,
    startDate: Date,
    endDate: Date
) {
    if (listOfGroupedProducts.isNullOrEmpty()) {
        // Runs only while the fragment has a context; otherwise the list is left unchanged.
        context?.let { context ->
            view!!.findViewById<RecyclerView>(R.id.productGroupReportRecycler)?.layoutManager =
                LinearLayoutManager(context, RecyclerView.VERTICAL, false)
            view!!.findViewById<RecyclerView>(R.id.productGroupReportRecycler)?.adapter =
                ProductsGroupReportAdapterCro(
                    priceFormatter,
                    ecrModel,
                    emptyList(),
                    startDate,
                    endDate
                )
        }
    } else {
        // The task-stopped flag is checked before each group, and once it is set the function
        // returns without touching the view again; each pass installs an adapter over the whole
        // list, not just that group.
        listOfGroupedProducts.forEach { productShiftReportsGroup ->
            if (!this.isTaskStopped()) {
                this.accessView { context ->
                    view!!.findViewById<RecyclerView>(R.id.productGroupReportRecycler)?.layoutManager =
                        LinearLayoutManager(
                            context,
                            RecyclerView.VERTICAL,
                            false
                        )
                    view!!.findViewById<RecyclerView>(R.id.productGroupReportRecycler)?.adapter =
                        ProductsGroupReportAdapterCro(
                            priceFormatter,
                            ecrModel,
                            listOfGroupedProducts,
                            startDate,
                            endDate
                        )
                }
            } else
                return
        }
    }
}
