/*
 * Builds a paged, observable list of warehouse documents for a data table, filtered and sorted by
 * BSON query documents. Without a filter, it selects documents of the given type whose deleted
 * flag is false or absent. Without a sort, it orders by warehouseDocumentDate, newest first. A
 * caller's filter replaces the default completely, so conditions on type and deletion apply only
 * if the caller includes them. Paging uses ten-item pages, no placeholders and a five-thread fetch
 * pool.
 */
package com.torratix.ecr.screenWarehouse.warehouseDocument

import androidx.lifecycle.LiveData
import androidx.paging.LivePagedListBuilder
import androidx.paging.PagedList

import com.torratix.ecr.views.datatable.DataTableViewModel
import com.torratix.ecrmodel.entity.warehousedocument.WarehouseDocumentDataSourceFactory
import com.torratix.ecrmodel.entity.warehousedocument.WarehouseDocumentEntity
import com.torratix.ecrmodel.entity.warehousedocument.WarehouseDocumentType

import java.util.concurrent.Executor
import java.util.concurrent.Executors

import org.bson.Document

class WarehouseDocumentViewModel(
    warehouseDocumentType: WarehouseDocumentType,
    filter: Document? = null,
    sort: Document? = null
) : DataTableViewModel<WarehouseDocumentEntity>() {


    override val dataSourceFactory: WarehouseDocumentDataSourceFactory

    override val liveData: LiveData<PagedList<WarehouseDocumentEntity>>

    init {
        // Default filter: documents of the given type that are not marked as deleted
        val filterBody =
            filter ?: Document()
                    .append("warehouseDocumentType", warehouseDocumentType.name)
                    .append(
                        "\$or", arrayListOf(
                            Document("deleted", false),
                            Document("deleted", Document("\$exists", false))
                        )
                    )

        val sortBody = sort ?: Document()
            .append("warehouseDocumentDate", -1)

        dataSourceFactory = WarehouseDocumentDataSourceFactory(filterBody, sortBody)

        val config = PagedList.Config.Builder()
            .setEnablePlaceholders(false)
            .setPageSize(10)
            .build()
        val livePagedListBuilder = LivePagedListBuilder(dataSourceFactory, config)
        liveData = livePagedListBuilder
            .setFetchExecutor(fixedThreadPool)
            .build()
    }

    private companion object {
        /**
         * This pool is separate from the item view model's pool, but it is shared by every
         * document view model.
         */
        private val fixedThreadPool: Executor = Executors.newFixedThreadPool(5)
    }
}
