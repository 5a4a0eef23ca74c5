package com.torratix.ecrmodel.entity.warehousedocumentitem

import androidx.paging.DataSource
import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.ModelDataSource
import com.torratix.ecrmodel.entity.DataSourceFactory

/**
 * Pages the items of one warehouse document.
 */
class WarehouseDocumentItemDataSourceFactory(
    private val warehouseDocumentId: EntityId
) : DataSourceFactory<WarehouseDocumentItemEntity>() {

    override fun create(): DataSource<Int, WarehouseDocumentItemEntity> {
        return ModelDataSource(skip, limit, fetchData = { skip: Int, limit: Int ->
            WarehouseDocumentItemAdapter().findAll(warehouseDocumentId, skip, limit)
        })
    }
}
