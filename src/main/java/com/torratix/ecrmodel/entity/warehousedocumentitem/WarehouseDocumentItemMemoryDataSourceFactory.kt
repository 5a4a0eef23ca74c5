package com.torratix.ecrmodel.entity.warehousedocumentitem

import androidx.paging.DataSource
import com.torratix.ecrmodel.entity.DataSourceFactory
import com.torratix.ecrmodel.warehouse.InMemoryDataSource

/**
 * Pages a list of warehouse document items held in memory, such as the items of a document that
 * is still being edited.
 */
class WarehouseDocumentItemMemoryDataSourceFactory(
    private val items: List<WarehouseDocumentItemEntity>
) : DataSourceFactory<WarehouseDocumentItemEntity>() {

    override fun create(): DataSource<Int, WarehouseDocumentItemEntity> = InMemoryDataSource(items)
}
