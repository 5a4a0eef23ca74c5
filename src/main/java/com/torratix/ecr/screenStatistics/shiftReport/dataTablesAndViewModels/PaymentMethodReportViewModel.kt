/*
 * Exposes payment-method report rows for a date range as LiveData of a PagedList. The list is
 * built once in init from PaymentMethodReportDataSourceFactory, with pages of ten and placeholders
 * off.
 */
package com.torratix.ecr.screenStatistics.shiftReport.dataTablesAndViewModels

import androidx.lifecycle.LiveData
import androidx.paging.LivePagedListBuilder
import androidx.paging.PagedList
import com.torratix.ecr.views.datatable.DataTableViewModel
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.entity.DataSourceFactory
import com.torratix.ecrmodel.reports.ShiftPaymentMethodReport
import java.util.Date
import java.util.concurrent.Executors

class PaymentMethodReportViewModel(startDate: Date, endDate: Date, ecrModel: Model) : DataTableViewModel<ShiftPaymentMethodReport> () {

    /**
     * Initialized before init runs, which LivePagedListBuilder needs; if it were moved below init,
     * it would still be null there.
     */
    override val dataSourceFactory: DataSourceFactory<ShiftPaymentMethodReport> = PaymentMethodReportDataSourceFactory(startDate, endDate, ecrModel)
    override val liveData: LiveData<PagedList<ShiftPaymentMethodReport>>

    init {
        val pagedListConfig = PagedList.Config.Builder()
                .setEnablePlaceholders(false)
                .setPageSize(10).build()

        // Page loads run on a five-thread pool shared by all view models.
        liveData = LivePagedListBuilder(dataSourceFactory, pagedListConfig)
                .setFetchExecutor(fetchExecutor)
                .build()
    }

    companion object {

        const val TAG = "PaymentMethodReportViewModel"

        /**
         * Lives in the companion, so it is created once and every instance of this view model
         * fetches on the same five threads; further loads queue until a thread frees up.
         */
        private val fetchExecutor = Executors.newFixedThreadPool(5)
    }
}
