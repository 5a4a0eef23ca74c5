/*
 * Exposes the deposits between two dates as a LiveData paged list for a data table. The factory
 * built from the dates and model feeds a LivePagedListBuilder that loads 20 rows per page without
 * placeholders, and it runs fetches on a thread pool shared by every instance.
 */
package com.torratix.ecr.screenStatistics.shiftReport.dataTablesAndViewModels

import androidx.lifecycle.LiveData
import androidx.paging.LivePagedListBuilder
import androidx.paging.PagedList
import com.torratix.ecr.views.datatable.DataTableViewModel
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.entity.DataSourceFactory
import com.torratix.ecrmodel.reports.DepositReport
import java.util.Date
import java.util.concurrent.Executors

class DepositReportViewModel(startDate: Date, endDate: Date, ecrModel: Model): DataTableViewModel<DepositReport>() {

    /**
     * Declared before liveData because property initializers run from top to bottom, and liveData
     * reads this factory while it is being built.
     */
    override val dataSourceFactory: DataSourceFactory<DepositReport> = DepositReportDataSourceFactory(startDate, endDate, ecrModel)

    override val liveData: LiveData<PagedList<DepositReport>> = LivePagedListBuilder(dataSourceFactory, PagedList.Config.Builder()
        .setEnablePlaceholders(false)
        .setPageSize(20)
        .build()).setFetchExecutor(fetchExecutor).build()

    companion object {
        const val TAG = "DepositReportViewModel"

        // Kept in the companion, so its five threads are created once and reused by all deposit
        // report view models.
        private val fetchExecutor = Executors.newFixedThreadPool(5)
    }
}
