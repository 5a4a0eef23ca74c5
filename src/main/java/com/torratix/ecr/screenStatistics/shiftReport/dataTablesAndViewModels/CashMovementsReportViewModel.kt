/*
 * Exposes cash movement shift reports for a data table as a paged LiveData list. A
 * CashMovementsReportDataSourceFactory bound to the date range creates the sources.
 * LivePagedListBuilder loads their pages on a thread pool shared by every instance.
 */
package com.torratix.ecr.screenStatistics.shiftReport.dataTablesAndViewModels

import androidx.lifecycle.LiveData
import androidx.paging.LivePagedListBuilder
import androidx.paging.PagedList

import com.torratix.ecr.views.datatable.DataTableViewModel
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.entity.DataSourceFactory
import com.torratix.ecrmodel.reports.CashMovementsReport

import java.util.Date
import java.util.concurrent.Executors

/**
 * Pages the cash movement shift reports between the given dates.
 */
class CashMovementsReportViewModel constructor(
    startDate: Date,
    endDate: Date,
    ecrModel: Model
) : DataTableViewModel<CashMovementsReport>() {

    override val dataSourceFactory: DataSourceFactory<CashMovementsReport> = CashMovementsReportDataSourceFactory(
        startDate, endDate, ecrModel
    )

    /**
     * With placeholders off, the list holds only loaded items and grows 10 at a time. Page loads
     * run on fetchExecutor.
     */
    override val liveData: LiveData<PagedList<CashMovementsReport>> =
        LivePagedListBuilder(
            dataSourceFactory,
            PagedList.Config.Builder()
                .setEnablePlaceholders(false)
                .setPageSize(10)
                .build()
        )
            .setFetchExecutor(fetchExecutor)
            .build()

    companion object {
        const val TAG = "CashMovementsReportViewModel"

        // Kept in the companion, so all instances of this view model share these 5 threads.
        private val fetchExecutor = Executors.newFixedThreadPool(5)
    }
}
