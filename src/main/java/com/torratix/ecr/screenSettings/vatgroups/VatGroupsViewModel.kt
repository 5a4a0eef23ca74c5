/*
 * Supplies the VAT table with a live paged list built from the model's VAT data source.
 */
package com.torratix.ecr.screenSettings.vatgroups

import androidx.lifecycle.LiveData
import androidx.paging.LivePagedListBuilder
import androidx.paging.PagedList
import com.torratix.ecr.views.datatable.DataTableViewModel
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.config.entities.VAT
import com.torratix.ecrmodel.vats.VatsDataSourceFactory
import java.util.concurrent.Executors

/**
 * Provides paged VAT groups for the data table.
 */
open class VatGroupsViewModel(ecrModel: Model, preventTaxFreeVat: Boolean = false) : DataTableViewModel<VAT>() {

    override val dataSourceFactory = VatsDataSourceFactory(ecrModel, preventTaxFreeVat)

    /**
     * Loads pages of ten rows without placeholders, so the list grows only as items are actually
     * fetched.
     */
    override val liveData: LiveData<PagedList<VAT>> = LivePagedListBuilder(
            dataSourceFactory,
            PagedList.Config.Builder()
                    .setEnablePlaceholders(false)
                    .setPageSize(10)
                    .build()
            )
            .setFetchExecutor(fetchExecutor)
            .build()

    private companion object {
        // Held in the companion, so this pool of five threads is shared by every instance of this
        // view model rather than created for each screen.
        private val fetchExecutor = Executors.newFixedThreadPool(5)
    }
}
