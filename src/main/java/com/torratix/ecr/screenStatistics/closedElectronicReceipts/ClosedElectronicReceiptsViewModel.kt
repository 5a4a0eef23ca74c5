package com.torratix.ecr.screenStatistics.closedElectronicReceipts

import androidx.lifecycle.LiveData
import androidx.paging.LivePagedListBuilder
import androidx.paging.PagedList
import com.torratix.ecr.views.datatable.DataTableViewModel
import com.torratix.ecrmodel.entity.receipt.ReceiptDataSourceFactory
import com.torratix.ecrmodel.entity.receipt.ReceiptEntity
import java.util.concurrent.Executors
import org.bson.Document

/**
 * Paged source of receipts matching the given filter, sorted by closedAt descending so the newest
 * closed receipt is first.
 */
class ClosedElectronicReceiptsViewModel(val filter: Document) : DataTableViewModel<ReceiptEntity>(){

    //Create a data source factory for receipts sorted by closing time, newest first
    override val dataSourceFactory = ReceiptDataSourceFactory(
        filterQuery = filter,
        sortQuery = Document(
            "closedAt", -1))

    //Create a livedata object for paged list by using the dataSourceFactory and a config.
    override val liveData: LiveData<PagedList<ReceiptEntity>>

    /**
     * Pages hold 10 items with placeholders off, so the list grows only as pages load and has no
     * fixed size up front.
     */
    init{
        //Initializing the config object
        val configs = PagedList.Config.Builder()
            .setEnablePlaceholders(false)
            .setPageSize(10)
            .build()

        //Creating the livePageListBuilder
        val livePageListBuilder = LivePagedListBuilder(dataSourceFactory, configs)

        //Setting a custom executor, a fixed thread pool with 5 threads
        // Page fetches run on a pool of 5 threads, off the main thread. The pool is shared by all
        // view model instances, so new instances do not add threads.
        livePageListBuilder.setFetchExecutor(executors)

        //Building the livedata
        liveData = livePageListBuilder.build()

    }

    private companion object {
        //Fixed thread pool used to fetch pages for all instances of this view model
        private val executors = Executors.newFixedThreadPool(5)
    }
}
