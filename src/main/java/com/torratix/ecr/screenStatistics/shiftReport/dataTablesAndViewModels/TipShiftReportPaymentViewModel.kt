package com.torratix.ecr.screenStatistics.shiftReport.dataTablesAndViewModels

import androidx.lifecycle.LiveData
import androidx.paging.LivePagedListBuilder
import androidx.paging.PagedList

import com.torratix.ecr.views.datatable.DataTableViewModel
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.entity.DataSourceFactory
import com.torratix.ecrmodel.reports.TipShiftReport

import java.util.Date
import java.util.concurrent.Executors

/**
 * Paged table of tip shift reports grouped per payment, limited to the given start and end dates.
 */
class TipShiftReportPaymentViewModel (startDate: Date,
                                      endDate: Date,
                                      ecrModel: Model)
    : DataTableViewModel<TipShiftReport>() {

    companion object {
        const val TAG = "TipsShiftReportViewModel"

        private val fetchExecutor = Executors.newFixedThreadPool(5)
    }

    override val dataSourceFactory: DataSourceFactory<TipShiftReport> = TipsShiftReportPaymentDataSourceFactory(startDate, endDate, ecrModel)
    /**
     * Pages hold ten rows and placeholders are off, so the list grows only as pages arrive. Page
     * loads run on a pool of five threads shared by all instances of this view model.
     */
    override val liveData: LiveData<PagedList<TipShiftReport>> = LivePagedListBuilder(
            dataSourceFactory,
            PagedList.Config.Builder()
                    .setEnablePlaceholders(false)
                    .setPageSize(10)
                    .build())
            .setFetchExecutor(fetchExecutor)
            .build()

}
