/*
 * Gives the paging library receipt data sources over one filter and sort. A sequence with no
 * paging is also available for a different filter.
 */
package com.torratix.ecrmodel.entity.receipt

import androidx.paging.DataSource
import com.torratix.ecrmodel.ModelDataSource
import com.torratix.ecrmodel.entity.DataSourceFactory
import org.bson.Document

/**
 * Pages over the receipts matching filterQuery in sortQuery order.
 */
class ReceiptDataSourceFactory(filterQuery: Document = Document(), sortQuery: Document = Document()) :
    DataSourceFactory<ReceiptEntity>(filterQuery, sortQuery) {
    /**
     * A single adapter is shared by every data source this factory creates.
     */
    private val adapter = ReceiptAdapter()

    /**
     * The provider argument is not stored, and this constructor uses the default empty sort.
     */
    constructor(receiptProvider: ReceiptProvider, filterQuery: Document) : this(filterQuery)

    override fun create(): DataSource<Int, ReceiptEntity> {
        // The paging source passes each page's skip and limit straight to the adapter query.
        return ModelDataSource(skip, limit) { skip, limit ->
            adapter.find(filter, sort, skip, limit).toList()
        }
    }

    /**
     * Every receipt matching [filter] in this factory's sort order, read lazily without paging.
     */
    fun fetchAllFilteredData(filter: Document): Sequence<ReceiptEntity> = adapter.find(filter, sort)
}
