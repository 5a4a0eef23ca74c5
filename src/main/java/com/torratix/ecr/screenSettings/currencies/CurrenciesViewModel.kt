/*
 * Supplies the currencies table with a paged LiveData list built from CurrencyDataSourceFactory.
 * Items load in pages of 10 without placeholders, fetched on a shared background executor.
 */
package com.torratix.ecr.screenSettings.currencies

import androidx.lifecycle.LiveData
import androidx.paging.LivePagedListBuilder
import androidx.paging.PagedList
import com.torratix.ecr.views.datatable.DataTableViewModel
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.currency.CurrencyConfigObject
import com.torratix.ecrmodel.currency.CurrencyDataSourceFactory
import java.util.concurrent.Executors

class CurrenciesViewModel(ecrModel: Model) : DataTableViewModel<CurrencyConfigObject>() {

    override val dataSourceFactory: CurrencyDataSourceFactory =
        CurrencyDataSourceFactory(ecrModel)

    override val liveData: LiveData<PagedList<CurrencyConfigObject>> =
        LivePagedListBuilder(dataSourceFactory, PagedList.Config.Builder()
            .setEnablePlaceholders(false)
            .setPageSize(10)
            .build())
            .setFetchExecutor(fetchExecutor)
            .build()

    private companion object {
        // A companion-level pool of five threads, shared by every CurrenciesViewModel instance for
        // page fetches.
        private val fetchExecutor = Executors.newFixedThreadPool(5)
    }
}
