/*
 * Exposes discount report rows for a date range as LiveData of a PagedList, loaded ten rows per
 * page from DiscountsReportDataSourceFactory.
 */
package com.torratix.ecr.screenStatistics.shiftReport.dataTablesAndViewModels

import androidx.lifecycle.LiveData
import androidx.paging.LivePagedListBuilder
import androidx.paging.PagedList
import com.torratix.ecr.views.datatable.DataTableViewModel
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.entity.DataSourceFactory
import com.torratix.ecrmodel.reports.DiscountShiftReport
import java.util.Date
import java.util.concurrent.Executors

class DiscountsReportViewModel(startDate: Date, endDate: Date, ecrModel: Model) : DataTableViewModel<DiscountShiftReport> () {

    /**
     * Declared above init so it is already set when init hands it to LivePagedListBuilder; in the
     * other order it would still be null there.
     */
    override val dataSourceFactory: DataSourceFactory<DiscountShiftReport> = DiscountsReportDataSourceFactory(startDate, endDate, ecrModel)
    override val liveData: LiveData<PagedList<DiscountShiftReport>>

    init {
        // With placeholders off, the list holds only loaded rows and grows as pages arrive; the
        // initial load hint is left unset, so it defaults to three pages, 30 rows.
        val pagedListConfig = PagedList.Config.Builder()
                .setEnablePlaceholders(false)
                .setPageSize(10).build()

        // All view models share one pool of five fetch threads.
        liveData = LivePagedListBuilder(dataSourceFactory, pagedListConfig)
                .setFetchExecutor(FETCH_EXECUTOR)
                .build()
    }

    companion object {

        const val TAG = "DiscountsReportViewModel"

        /**
         * A fixed pool queues extra loads, so at most five page fetches run at once.
         */
        private val FETCH_EXECUTOR = Executors.newFixedThreadPool(5)
    }
}
