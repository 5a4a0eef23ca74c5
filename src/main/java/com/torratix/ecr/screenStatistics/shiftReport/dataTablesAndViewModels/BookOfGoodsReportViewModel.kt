/*
 * Wraps BookOfGoodsDataSourceFactory in LiveData holding a PagedList, which a DataTable can
 * observe. The factory is built first so the init block can hand it to LivePagedListBuilder.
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

class BookOfGoodsReportViewModel(var startDate: Date, var endDate: Date, ecrModel: Model) : DataTableViewModel<BookOfGoodsProvider.BookOfGoodsReport>() {
    companion object {
        const val TAG = "BookOfGoodsReportViewModel"
        /**
         * The pool lives in the companion object, so it exists once for this class and is never
         * shut down here.
         */
        private val service = Executors.newFixedThreadPool(5)
    }
    /**
     * The dates are passed in when the object is built, so later writes to the startDate or
     * endDate vars do not change which rows load.
     */
    override val dataSourceFactory: DataSourceFactory<BookOfGoodsProvider.BookOfGoodsReport> = BookOfGoodsDataSourceFactory(startDate, endDate , ecrModel)
    override val liveData: LiveData<PagedList<BookOfGoodsProvider.BookOfGoodsReport>>

    init {
        // Placeholders are off, so the list holds only loaded rows, fetched up to 5000 at a time.
        val builder = LivePagedListBuilder<Int, BookOfGoodsProvider.BookOfGoodsReport>(dataSourceFactory,
                PagedList.Config.Builder()
                        .setEnablePlaceholders(false)
                        .setPageSize(5000)
                        .build())
        // All view models share one pool of five threads for loading pages.
        liveData = builder.setFetchExecutor(service).build()
    }
}
