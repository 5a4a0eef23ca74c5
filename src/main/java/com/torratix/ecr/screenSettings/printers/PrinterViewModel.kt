/*
 * Builds the paged printer list behind the printers table: the printer data source factory feeds a
 * LivePagedListBuilder whose pages load on the shared pool declared below. The resulting LiveData
 * is what the base data-table view model exposes to observers.
 */
package com.torratix.ecr.screenSettings.printers

import androidx.lifecycle.LiveData
import androidx.paging.LivePagedListBuilder
import androidx.paging.PagedList
import com.torratix.ecr.views.datatable.DataTableViewModel
import com.torratix.ecrmodel.entity.DataSourceFactory
import com.torratix.ecrmodel.entity.printer.PrinterDataSourceFactory
import com.torratix.ecrmodel.entity.printer.PrinterEntity
import java.util.concurrent.Executors

class PrinterViewModel : DataTableViewModel<PrinterEntity>() {

    override val dataSourceFactory: DataSourceFactory<PrinterEntity> = PrinterDataSourceFactory()

    override val liveData: LiveData<PagedList<PrinterEntity>>

    init {
        // Placeholders are off, so the list holds only rows already loaded and grows ten rows at a
        // time.
        val config = PagedList.Config.Builder()
            .setEnablePlaceholders(false)
            .setPageSize(10)
            .build()

        liveData = LivePagedListBuilder(dataSourceFactory, config)
            .setFetchExecutor(fixedThreadPool).build()
    }

    private companion object {
        // Pages are fetched on a pool of five threads, kept off the main thread, shared by all
        // instances.
        private val fixedThreadPool = Executors.newFixedThreadPool(5)
    }
}
