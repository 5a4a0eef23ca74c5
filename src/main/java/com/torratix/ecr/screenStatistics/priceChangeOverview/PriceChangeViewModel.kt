/*
 * Exposes price-change rows to a data table as LiveData of paged lists. The lists are built from
 * PriceChangeRowsDataSourceFactory with pages of 20 and no placeholders, and pages load on a
 * thread pool shared by every instance. When no sort is given, rows are ordered by "_m"
 * descending.
 */
package com.torratix.ecr.screenStatistics.priceChangeOverview

import androidx.lifecycle.LiveData
import androidx.paging.LivePagedListBuilder
import androidx.paging.PagedList
import com.torratix.ecr.views.datatable.DataTableViewModel
import org.bson.Document
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class PriceChangeViewModel(
        val filter: Document,
        sort: Document? = null
) : DataTableViewModel<PriceChangeRowEntity>() {
    /**
     * A null sort becomes {"_m": -1}, a descending order on that field.
     */
    override val dataSourceFactory = PriceChangeRowsDataSourceFactory(filter, sort
            ?: Document().append("_m", -1))
    /**
     * This must stay below dataSourceFactory: buildLiveData reads it during initialization and
     * would see it unset if the order were swapped.
     */
    override val liveData = buildLiveData()

    private fun buildLiveData(): LiveData<PagedList<PriceChangeRowEntity>> {
        // Later pages hold 20 rows, while the factory's first load asks for 30.
        val myPagingConfig = PagedList.Config.Builder()
                .setEnablePlaceholders(false)
                .setPageSize(20)
                .build()
        val pagedListBuilder = LivePagedListBuilder(dataSourceFactory, myPagingConfig)

        // One pool of five threads is shared by all view models.
        pagedListBuilder.setFetchExecutor(fetchExecutor)

        return pagedListBuilder.build()
    }

    companion object {
        private val fetchExecutor: ExecutorService = Executors.newFixedThreadPool(5)
    }

}
