/*
 * Supplies paged printer lists: each create() returns a ModelDataSource whose loader passes the
 * requested skip and limit to PrinterAdapter.find together with this factory's filter and sort.
 */
package com.torratix.ecrmodel.entity.printer

import androidx.paging.DataSource
import com.torratix.ecrmodel.ModelDataSource
import com.torratix.ecrmodel.entity.DataSourceFactory
import org.bson.Document

class PrinterDataSourceFactory(filter: Document = Document(), sort: Document = Document()) : DataSourceFactory<PrinterEntity>(filter, sort) {
    private val adapter = PrinterAdapter()

    override fun create(): DataSource<Int, PrinterEntity> {
        return ModelDataSource(skip, limit) { skip, limit ->
            adapter.find(filter, sort, skip, limit).toList()
        }
    }
}
