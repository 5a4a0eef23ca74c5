/*
 * Gives a data table LiveData of paged returnable packaging rows. The rows are built by
 * ReturnablePackagingRowsDataSourceFactory, using the optional filter.
 */
package com.torratix.ecr.screenWarehouse.returnablepackaging

import androidx.lifecycle.LiveData
import androidx.paging.LivePagedListBuilder
import androidx.paging.PagedList
import com.torratix.ecr.screenWarehouse.products.ProductRowEntity
import com.torratix.ecr.views.datatable.DataTableViewModel
import com.torratix.ecrmodel.Model
import org.bson.Document
import java.util.concurrent.Executors

class ReturnablePackagingRowsViewModel(
    ecrModel: Model,
    filter: Document? = null
) : DataTableViewModel<ProductRowEntity>() {

    override val dataSourceFactory = ReturnablePackagingRowsDataSourceFactory(ecrModel, filter)

    /**
     * Pages hold 10 rows and have no placeholders. Loads run on the companion's five-thread pool,
     * which all instances share.
     */
    override val liveData: LiveData<PagedList<ProductRowEntity>> = LivePagedListBuilder(
        dataSourceFactory,
        PagedList.Config.Builder()
            .setEnablePlaceholders(false)
            .setPageSize(10)
            .build()
    ).setFetchExecutor(fetchExecutor)
        .build()

    /**
     * order becomes the value of the name key in the sort document, where init uses 1.
     */
    fun sortByName(order: Int) = sort(Document("name", order))

    private companion object {
        private val fetchExecutor = Executors.newFixedThreadPool(5)
    }
}
