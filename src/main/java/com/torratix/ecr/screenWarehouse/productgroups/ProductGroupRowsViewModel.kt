/*
 * Provides the paged row stream for the product-group table. A data source factory is built from
 * the model and the two visibility flags, and LivePagedListBuilder wraps it. Sorting by name is
 * forwarded to the inherited sort as a BSON document.
 */
package com.torratix.ecr.screenWarehouse.productgroups

import androidx.lifecycle.LiveData
import androidx.paging.LivePagedListBuilder
import androidx.paging.PagedList
import com.torratix.ecr.views.datatable.DataTableViewModel
import com.torratix.ecrmodel.Model
import java.util.concurrent.Executors
import org.bson.Document

class ProductGroupRowsViewModel : DataTableViewModel<ProductGroupRowEntity> {

    override val dataSourceFactory: ProductGroupRowsDataSourceFactory
    override val liveData: LiveData<PagedList<ProductGroupRowEntity>>

    /**
     * Both flags default to true and are passed unchanged to the data source factory.
     */
    constructor(
        ecrModel: Model,
        showDefaultGroup: Boolean = true,
        showReturnable: Boolean = true)
    {
        dataSourceFactory = ProductGroupRowsDataSourceFactory(ecrModel, showDefaultGroup, showReturnable)

        // Loads pages of ten rows. Placeholders are disabled, so the list holds only rows that
        // have already loaded.
        val pagedListConfig = PagedList.Config.Builder()
            .setEnablePlaceholders(false)
            .setPageSize(10)
            .build()
        // All view models share one pool of five fetch threads.
        liveData = LivePagedListBuilder(dataSourceFactory, pagedListConfig)
            .setFetchExecutor(fetchExecutor)
            .build()
    }

    /**
     * The order value is used unchanged as the value under the "name" key.
     */
    fun sortByName(order: Int) {
        sort(Document("name", order))
    }

    private companion object {
        /**
         * With five threads, a sixth concurrent page load waits until a thread becomes free.
         */
        private val fetchExecutor = Executors.newFixedThreadPool(5)
    }
}
