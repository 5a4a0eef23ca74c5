/*
 * Supplies paged sources of warehouse documents: every create() builds a fresh ModelDataSource
 * whose fetch callback runs WarehouseDocumentAdapter.find with this factory's filter and sort and
 * the page's skip and limit, collecting the result into a list.
 */
package com.torratix.ecrmodel.entity.warehousedocument

import androidx.paging.DataSource

import com.torratix.ecrmodel.ModelDataSource
import com.torratix.ecrmodel.entity.DataSourceFactory

import org.bson.Document

class WarehouseDocumentDataSourceFactory(
    filter: Document = Document(),
    sort: Document = Document()
) : DataSourceFactory<WarehouseDocumentEntity>(filter, sort) {

    override fun create(): DataSource<Int, WarehouseDocumentEntity> {
        return ModelDataSource(
            skip,
            limit,
            fetchData = { skip: Int, limit: Int ->
                WarehouseDocumentAdapter().find(
                    filter,
                    sort,
                    skip,
                    limit
                ).toList()
            })
    }
}
