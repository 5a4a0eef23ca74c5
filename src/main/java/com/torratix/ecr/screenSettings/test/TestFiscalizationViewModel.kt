/*
 * Supplies the paged data for the fiscalization error table. It builds a LivePagedListBuilder over
 * its data source factory, with pages of ten items and no placeholders. Page loads run on a
 * five-thread pool held in the companion object.
 */
package com.torratix.ecr.screenSettings.test

import androidx.lifecycle.LiveData
import androidx.paging.LivePagedListBuilder
import androidx.paging.PagedList

import com.torratix.ecr.views.datatable.DataTableViewModel
import com.torratix.ecrmodel.entity.fiscalizationError.FiscalizationErrorEntity

import java.util.concurrent.Executors

class TestFiscalizationViewModel : DataTableViewModel<FiscalizationErrorEntity>() {

    /**
     * This must stay above liveData, because initializers run in order and liveData passes this
     * factory to the builder.
     */
    override val dataSourceFactory = TestFiscalizationDataSourceFactory()

    override val liveData: LiveData<PagedList<FiscalizationErrorEntity>> = LivePagedListBuilder(
        dataSourceFactory,
        PagedList.Config.Builder().setEnablePlaceholders(false).setPageSize(10).build()
    )
        .setFetchExecutor(fetchExecutor)
        .build()

    private companion object {
        private val fetchExecutor = Executors.newFixedThreadPool(5)
    }
}
