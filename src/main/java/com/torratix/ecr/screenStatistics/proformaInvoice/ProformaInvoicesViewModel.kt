/*
 * Supplies receipts that match a BSON filter as paged LiveData for the table, sorted so the newest
 * createdAt comes first. Pages hold 10 items with placeholders disabled and are fetched on one
 * thread pool that every instance shares.
 */
package com.torratix.ecr.screenStatistics.proformaInvoice

import androidx.lifecycle.LiveData
import androidx.paging.LivePagedListBuilder
import androidx.paging.PagedList
import com.torratix.ecr.views.datatable.DataTableViewModel
import com.torratix.ecrmodel.entity.receipt.ReceiptDataSourceFactory
import com.torratix.ecrmodel.entity.receipt.ReceiptEntity
import java.util.concurrent.Executors
import org.bson.Document

class ProformaInvoicesViewModel(val filter: Document) : DataTableViewModel<ReceiptEntity>() {

    override val dataSourceFactory = ReceiptDataSourceFactory(
        filter,
        Document("createdAt", -1)
    )

    override val liveData: LiveData<PagedList<ReceiptEntity>> = LivePagedListBuilder(
        dataSourceFactory,
        PagedList.Config.Builder()
            .setEnablePlaceholders(false)
            .setPageSize(10)
            .build()
    ).setFetchExecutor(fetchExecutor)
        .build()

    companion object {
        // This pool lives in the companion object, so all view models share the same five threads.
        private val fetchExecutor = Executors.newFixedThreadPool(5)
    }
}
