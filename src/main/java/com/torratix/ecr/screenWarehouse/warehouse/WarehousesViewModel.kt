/*
 * Gives the warehouse data table a LiveData of paged warehouse lists, loaded through
 * WarehousesDataSourceFactory for the given model.
 */
package com.torratix.ecr.screenWarehouse.warehouse

import androidx.lifecycle.LiveData
import androidx.paging.LivePagedListBuilder
import androidx.paging.PagedList
import com.torratix.ecr.views.datatable.DataTableViewModel
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.entity.warehouse.WarehouseEntity
import java.util.concurrent.Executors

class WarehousesViewModel(ecrModel: Model): DataTableViewModel<WarehouseEntity>() {

    override val dataSourceFactory: WarehousesDataSourceFactory = WarehousesDataSourceFactory(ecrModel)
    /**
     * Pages hold 10 items and have no placeholders, so the list grows as pages arrive.
     */
    override val liveData: LiveData<PagedList<WarehouseEntity>> = LivePagedListBuilder(dataSourceFactory,
        PagedList.Config.Builder()
            .setEnablePlaceholders(false)
            .setPageSize(10)
            .build())
        .setFetchExecutor(fetchExecutor)
        .build()

    private companion object {
        // The companion holds one pool of five threads, shared by every instance for page fetches.
        private val fetchExecutor = Executors.newFixedThreadPool(5)
    }
}
