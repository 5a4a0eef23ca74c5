/*
 * Builds a paged, live list of per-user shift report rows for one date range. Rows are loaded
 * through UsersShiftReportDataSourceFactory, and the page work runs on a thread pool that all
 * instances share.
 */
package com.torratix.ecr.screenStatistics.shiftReport.dataTablesAndViewModels

import androidx.paging.LivePagedListBuilder
import androidx.paging.PagedList
import com.torratix.ecr.views.datatable.DataTableViewModel
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.entity.DataSourceFactory
import com.torratix.ecrmodel.reports.UserShiftReport
import java.util.Date
import java.util.concurrent.Executors

class UsersShiftReportViewModel(startDate: Date, endDate: Date, ecrModel: Model) : DataTableViewModel<UserShiftReport>() {

    companion object {
        const val TAG = "UsersShiftReportViewModel"

        /**
         * The pool lives in the companion object, so every instance of this view model shares it,
         * and at most five page fetches run at once across all of them.
         */
        private val fetchExecutor = Executors.newFixedThreadPool(5)
    }

    override val dataSourceFactory: DataSourceFactory<UserShiftReport> = UsersShiftReportDataSourceFactory(startDate, endDate, ecrModel)

    /**
     * Each page holds 10 rows and placeholders are off. The list therefore grows only as pages
     * arrive instead of reporting its full size up front.
     */
    override val liveData = LivePagedListBuilder(
        dataSourceFactory,
        PagedList.Config.Builder()
            .setEnablePlaceholders(false)
            .setPageSize(10)
            .build()).
        setFetchExecutor(fetchExecutor)
        .build()

}
