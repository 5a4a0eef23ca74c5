/*
 * Builds the paged list of cash in hand shift reports that backs a data table. A
 * CashInHandReportDataSourceFactory bound to the date range supplies the pages.
 * LivePagedListBuilder turns them into LiveData, loading on a background pool shared across
 * instances.
 */
package com.torratix.ecr.screenStatistics.shiftReport.dataTablesAndViewModels

import androidx.lifecycle.LiveData
import androidx.paging.LivePagedListBuilder
import androidx.paging.PagedList

import com.torratix.ecr.views.datatable.DataTableViewModel
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.entity.DataSourceFactory
import com.torratix.ecrmodel.reports.CashInHandShiftReport

import java.util.Date
import java.util.concurrent.Executors

/**
 * Pages the cash in hand shift reports between the given dates.
 */
class CashInHandViewModel constructor(
    startDate: Date,
    endDate: Date,
    ecrModel: Model
) : DataTableViewModel<CashInHandShiftReport>() {

    override val dataSourceFactory: DataSourceFactory<CashInHandShiftReport> = CashInHandReportDataSourceFactory(
        startDate, endDate, ecrModel
    )

    /**
     * Placeholders are off, so the list grows only as pages of 10 arrive. Fetches run on the
     * companion executor rather than the builder's default.
     */
    override val liveData: LiveData<PagedList<CashInHandShiftReport>> =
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
        const val TAG = "CashInHandViewModel"

        // Lives in the companion, so one pool of 5 threads serves every instance of this view
        // model.
        private val fetchExecutor = Executors.newFixedThreadPool(5)
    }
}
