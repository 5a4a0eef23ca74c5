/*
 * Supplies paged warehouse data to Android paging. create wraps a fetch lambda in a
 * ModelDataSource, starting from the factory's skip and limit. Both that lambda and fetchData
 * query a fresh WarehouseAdapter page by page.
 */
package com.torratix.ecrmodel.entity.warehouse

import androidx.paging.DataSource

import com.torratix.ecrmodel.ModelDataSource
import com.torratix.ecrmodel.entity.DataSourceFactory

import org.bson.Document

@Suppress("UNUSED")
class WarehouseDataSourceFactory(
    filter: Document = Document(), sort: Document = Document()
) : DataSourceFactory<WarehouseEntity>(filter, sort) {
    /**
     * override the create method, [ModelDataSource] needs the
     * fetch function
     * @return DataSource<Int, WarehouseEntity>
     */
    override fun create(): DataSource<Int, WarehouseEntity> {

        return ModelDataSource(
            skip, limit,
            fetchData = { startPosition, loadSize ->
                WarehouseAdapter().find(filter, sort, startPosition, loadSize).toList()
            }
        )
    }

    override fun fetchData(
        filter: Document,
        sort: Document,
        startPosition: Int,
        loadSize: Int,
        collationLocale: String
    ): Sequence<WarehouseEntity> {

        return WarehouseAdapter().find(filter, sort, startPosition, loadSize)
    }
}
