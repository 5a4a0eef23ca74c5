/*
 * Supplies the product table's paged rows. The factory's data sources feed LivePagedListBuilder,
 * which fetches pages on the shared executor and publishes each list as LiveData.
 */
package com.torratix.ecr.screenWarehouse.products

import androidx.lifecycle.LiveData
import androidx.paging.LivePagedListBuilder
import androidx.paging.PagedList
import com.torratix.ecr.views.datatable.DataTableViewModel
import java.util.concurrent.Executors

class ProductRowsViewModel : DataTableViewModel<ProductRowEntity>() {

    override val dataSourceFactory = ProductRowsDataSourceFactory()

    override val liveData: LiveData<PagedList<ProductRowEntity>>

    init {

        // Pages of ten rows with no placeholders, so the list holds only loaded rows and grows as
        // rows near its end are read.
        val pagedListConfig = PagedList
            .Config
            .Builder()
            .setEnablePlaceholders(false)
            .setPageSize(10)
            .build()

        // Pages load on one five-thread pool shared by all instances.
        liveData =
            LivePagedListBuilder(dataSourceFactory, pagedListConfig)
            .setFetchExecutor(fetchExecutor)
            .build()
     }

    private companion object {
        private val fetchExecutor = Executors.newFixedThreadPool(5)
    }
}
