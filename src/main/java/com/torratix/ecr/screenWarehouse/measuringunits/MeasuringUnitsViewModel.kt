/*
 * Supplies the measuring-unit table with a LiveData paged list loaded from
 * MeasuringUnitsDataSourceFactory.
 */
package com.torratix.ecr.screenWarehouse.measuringunits

import androidx.lifecycle.LiveData
import androidx.paging.LivePagedListBuilder
import androidx.paging.PagedList
import com.torratix.ecr.views.datatable.DataTableViewModel
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.config.entities.MeasuringUnit
import com.torratix.ecrmodel.mesauringunit.MeasuringUnitsDataSourceFactory
import java.util.concurrent.Executors

class MeasuringUnitsViewModel(ecrModel: Model) : DataTableViewModel<MeasuringUnit>() {
    override val dataSourceFactory = MeasuringUnitsDataSourceFactory(ecrModel)
    /**
     * Loads pages of 10 items without placeholders, so the list only holds items from pages
     * already fetched.
     */
    override val liveData: LiveData<PagedList<MeasuringUnit>> = LivePagedListBuilder(
        dataSourceFactory,
        PagedList.Config.Builder()
            .setEnablePlaceholders(false)
            .setPageSize(10)
            .build()
    )
        .setFetchExecutor(fetchExecutor).build()

    private companion object {
        // Kept in the companion, so one five-thread fetch pool is shared by every instance of this
        // view model.
        private val fetchExecutor = Executors.newFixedThreadPool(5)
    }
}
