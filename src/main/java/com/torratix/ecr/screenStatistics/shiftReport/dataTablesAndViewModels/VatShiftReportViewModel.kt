package com.torratix.ecr.screenStatistics.shiftReport.dataTablesAndViewModels

import androidx.lifecycle.LiveData
import androidx.paging.LivePagedListBuilder
import androidx.paging.PagedList
import com.torratix.ecr.views.datatable.DataTableViewModel
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.entity.DataSourceFactory
import com.torratix.ecrmodel.reports.VatShiftReport
import java.util.Date
import java.util.concurrent.Executors

/**
 * Provider for [VatShiftReportDataTable], which provides paginated data.
 */
class VatShiftReportViewModel(startDate: Date, endDate: Date, ecrModel: Model) : DataTableViewModel<VatShiftReport>() {
    override val dataSourceFactory: DataSourceFactory<VatShiftReport>
    override val liveData: LiveData<PagedList<VatShiftReport>>

    companion object {
        const val TAG = "VatShiftReportViewModel"

        private val fetchExecutor = Executors.newFixedThreadPool(5)
    }

    init {
        // The date range is fixed when the model is built, so showing another range needs a new
        // view model.
        dataSourceFactory = VatShiftReportDataSourceFactory(startDate, endDate, ecrModel)

        // Pages of ten items are loaded with placeholders off, so the list grows only as pages
        // arrive. All model instances share one pool of five fetch threads.
        liveData = LivePagedListBuilder(dataSourceFactory,
                PagedList.Config.Builder()
                .setEnablePlaceholders(false)
                .setPageSize(10)
                .build())
                .setFetchExecutor(fetchExecutor)
                .build()
    }
}
