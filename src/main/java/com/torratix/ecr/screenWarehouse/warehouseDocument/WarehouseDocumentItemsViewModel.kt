/*
 * Builds a paged, observable list of the items that belong to one warehouse document, for display
 * in a data table. The constructor scopes the data source factory to the given document id. It
 * then wraps that factory in a LivePagedListBuilder with ten-item pages and no placeholders,
 * fetching pages on a shared thread pool. Both overridden properties are assigned once in init, so
 * they are ready as soon as the view model exists.
 */
package com.torratix.ecr.screenWarehouse.warehouseDocument

import androidx.lifecycle.LiveData
import androidx.paging.LivePagedListBuilder
import androidx.paging.PagedList

import com.torratix.ecr.views.datatable.DataTableViewModel
import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.entity.warehousedocumentitem.WarehouseDocumentItemDataSourceFactory
import com.torratix.ecrmodel.entity.warehousedocumentitem.WarehouseDocumentItemEntity

import java.util.concurrent.Executor
import java.util.concurrent.Executors

class WarehouseDocumentItemsViewModel(warehouseDocumentId: EntityId) :
    DataTableViewModel<WarehouseDocumentItemEntity>() {

    override val dataSourceFactory: WarehouseDocumentItemDataSourceFactory

    override val liveData: LiveData<PagedList<WarehouseDocumentItemEntity>>

    init {
        dataSourceFactory =
            WarehouseDocumentItemDataSourceFactory(warehouseDocumentId)
        val config = PagedList.Config.Builder()
            .setEnablePlaceholders(false)
            .setPageSize(10)
            .build()
        val livePagedListBuilder =
            LivePagedListBuilder(dataSourceFactory, config)
        liveData = livePagedListBuilder
            .setFetchExecutor(fixedThreadPool)
            .build()
    }

    private companion object {
        // Page fetches run on a pool of up to five threads, off the main thread, shared by every instance.
        private val fixedThreadPool: Executor = Executors.newFixedThreadPool(5)
    }
}
