/*
 * Builds the paged LiveData behind the closed receipts table. Receipts matching a BSON filter are
 * loaded newest first by closedAt, ten per page.
 */
package com.torratix.ecr.screenStatistics.closedReceipts

import androidx.lifecycle.LiveData
import androidx.paging.LivePagedListBuilder
import androidx.paging.PagedList

import com.torratix.ecr.views.datatable.DataTableViewModel
import com.torratix.ecrmodel.entity.receipt.ReceiptDataSourceFactory
import com.torratix.ecrmodel.entity.receipt.ReceiptEntity

import java.util.concurrent.Executors

import org.bson.Document

class ClosedReceiptsViewModel(val filter: Document) : DataTableViewModel<ReceiptEntity>() {

    /**
     * The sort document puts -1 on closedAt, which means descending order in MongoDB sort
     * specifications.
     */
    override val dataSourceFactory: ReceiptDataSourceFactory = ReceiptDataSourceFactory(filter, Document("closedAt", -1))

    override val liveData: LiveData<PagedList<ReceiptEntity>>

    init {
        // Placeholders are off, so the list holds only rows that have loaded and grows as each
        // page arrives.
        val config = PagedList.Config.Builder()
            .setEnablePlaceholders(false)
            .setPageSize(10)
            .build()
        // Pages are fetched on a shared pool of five threads, so data source loads run off the
        // main thread.
        liveData = LivePagedListBuilder(dataSourceFactory, config)
            .setFetchExecutor(sharedFetchExecutor)
            .build()
    }

    companion object {
        /**
         * The pool lives in the companion object, so it is created once and shared by every
         * instance of this view model rather than made per screen.
         */
        private val sharedFetchExecutor = Executors.newFixedThreadPool(5)
    }
}
