/*
 * Builds paging data sources for warehouses: each create() returns a ModelDataSource whose page
 * loads call find with the requested skip and limit, and find reads through a new WarehouseAdapter
 * each time.
 */
package com.torratix.ecr.screenWarehouse.warehouse

import androidx.paging.DataSource
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.ModelDataSource
import com.torratix.ecrmodel.entity.DataSourceFactory
import com.torratix.ecrmodel.entity.warehouse.WarehouseAdapter
import com.torratix.ecrmodel.entity.warehouse.WarehouseEntity

class WarehousesDataSourceFactory(private val ecrModel: Model) : DataSourceFactory<WarehouseEntity>() {

    companion object {
        const val TAG = "WarehousesDSFactory"
    }

    override fun create(): DataSource<Int, WarehouseEntity> {
        return ModelDataSource { skip: Int, limit: Int ->
            find(skip, limit)
        }
    }

    fun find(skip: Int? = null, limit: Int? = null): MutableList<WarehouseEntity> {
        // A page is fetched only when both skip and limit are present; if either is null, every
        // warehouse is returned, so find() with no arguments loads the full list.
        return if ((skip != null) && (limit != null)) {
            WarehouseAdapter().findWarehouses(skip, limit).toMutableList()
        } else {
            WarehouseAdapter().findAllWarehouses().toMutableList()
        }
    }

}
