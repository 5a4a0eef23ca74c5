/*
 * Supplies paged catalog items of any type: each fetch creates a new CatalogItemAdapter and passes
 * the filter, sort, start position, page size and collation locale straight to its find.
 */
package com.torratix.ecrmodel.entity.catalogItem

import com.torratix.ecrmodel.entity.DataSourceFactory
import kotlin.sequences.Sequence
import org.bson.Document

open class CatalogItemDataSourceFactory(filter: Document = Document(), sort: Document = Document()) : DataSourceFactory<CatalogItemEntity>(filter, sort) {

    override fun fetchData(filter: Document, sort: Document, startPosition: Int, loadSize: Int, collationLocale: String): Sequence<CatalogItemEntity> =
            CatalogItemAdapter().find(filter, sort, startPosition, loadSize, collationLocale)
}
