/*
 * Pages a fixed in-memory list of warehouse document items for a data table. The items passed in
 * are wrapped in a data source factory, and LiveData builds paged lists from it in pages of 10,
 * without placeholders. All instances fetch their pages on one shared pool of five threads.
 */
package com.torratix.ecr.screenWarehouse.warehouseDocument

import androidx.lifecycle.LiveData
import androidx.paging.LivePagedListBuilder
import androidx.paging.PagedList
import com.torratix.ecr.views.datatable.DataTableViewModel
import com.torratix.ecrmodel.entity.warehousedocumentitem.WarehouseDocumentItemEntity
import com.torratix.ecrmodel.entity.warehousedocumentitem.WarehouseDocumentItemMemoryDataSourceFactory
import java.util.concurrent.Executors

class WarehouseDocumentItemsMemoryViewModel(
    items: List<WarehouseDocumentItemEntity>
) : DataTableViewModel<WarehouseDocumentItemEntity>() {

    override val dataSourceFactory: WarehouseDocumentItemMemoryDataSourceFactory
    override val liveData: LiveData<PagedList<WarehouseDocumentItemEntity>>

    init {
        // The list is fixed at construction; showing different items needs a new view model.
        dataSourceFactory = WarehouseDocumentItemMemoryDataSourceFactory(items)
        liveData = LivePagedListBuilder<Int, WarehouseDocumentItemEntity>(
            dataSourceFactory,
            PagedList.Config.Builder()
                .setEnablePlaceholders(false)
                .setPageSize(10)
                .build()
        )
            .setFetchExecutor(fetchExecutor)
            .build()
    }

    private companion object {
        /**
         * Lives in the companion object, so it is created once and shared by every instance.
         */
        private val fetchExecutor = Executors.newFixedThreadPool(5)
    }
}
