/*
 * Exposes the book of services rows as LiveData of a PagedList through
 * BookOfServicesDataSourceFactory. Pages are fetched on a five-thread pool.
 */
package com.torratix.ecr.screenStatistics.shiftReport.dataTablesAndViewModels

import androidx.lifecycle.LiveData
import androidx.paging.LivePagedListBuilder
import androidx.paging.PagedList
import com.torratix.ecr.views.datatable.DataTableViewModel
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.bookOfGoods.BookOfGoodsProvider
import com.torratix.ecrmodel.entity.DataSourceFactory
import java.util.Date
import java.util.concurrent.Executors

class BookOfServicesReportViewModel(var startDate: Date, var endDate: Date, var ecrModel: Model) : DataTableViewModel<BookOfGoodsProvider.BookOfGoodsReport>() {
    companion object {
        const val TAG = "BookOfGoodsReportViewModel"
        /**
         * This companion keeps its own pool, apart from the one in BookOfGoodsReportViewModel, so
         * the two screens never share fetch threads.
         */
        private val service = Executors.newFixedThreadPool(5)
    }
    /**
     * The factory receives the dates when the object is built; reassigning startDate, endDate or
     * ecrModel later has no effect on it.
     */
    override val dataSourceFactory: DataSourceFactory<BookOfGoodsProvider.BookOfGoodsReport> = BookOfServicesDataSourceFactory(startDate,endDate , ecrModel)
    override val liveData: LiveData<PagedList<BookOfGoodsProvider.BookOfGoodsReport>>

    init {
        // The page size is 10, where the goods view model uses 5000.
        val builder = LivePagedListBuilder<Int, BookOfGoodsProvider.BookOfGoodsReport>(dataSourceFactory,
                PagedList.Config.Builder()
                        .setEnablePlaceholders(false)
                        .setPageSize(10)
                        .build())
        liveData = builder.setFetchExecutor(service).build()
    }
}
