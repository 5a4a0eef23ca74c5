package com.torratix.ecr.screenSettings.trxDatabase

import androidx.lifecycle.LiveData
import androidx.paging.LivePagedListBuilder
import androidx.paging.PagedList
import com.torratix.ecr.views.datatable.DataTableViewModel
import com.torratix.ecrmodel.entity.trx.TrxDatabaseRowEntity
import java.util.concurrent.Executors

/**
 * Paging of one realm's rows. The realm is fixed at construction and goes to the data source
 * factory.
 */
class TrxDatabaseViewModel(realm: String) : DataTableViewModel<TrxDatabaseRowEntity>() {

    override val dataSourceFactory = TrxDatabaseDataSourceFactory(realm)

    override val liveData: LiveData<PagedList<TrxDatabaseRowEntity>>

    init {
        // Pages of 10 rows with placeholders off, so the list holds only loaded items. Page
        // fetches run on a pool of 5 threads shared by all instances.
        liveData =
                LivePagedListBuilder(
                        dataSourceFactory,
                        PagedList.Config.Builder()
                                .setEnablePlaceholders(false)
                                .setPageSize(10).build())
                    .setFetchExecutor(fetchExecutor)
                    .build()
    }

    private companion object {
        private val fetchExecutor = Executors.newFixedThreadPool(5)
    }
}
