/*
 * Pages product catalog items by passing the filter, sort, position, page size and collation
 * locale to a new CatalogItemAdapter.
 */
package com.torratix.ecrmodel.entity.catalogItem

import com.torratix.ecrmodel.entity.DataSourceFactory
import kotlin.sequences.Sequence
import org.bson.Document

open class ProductCatalogItemDataSourceFactory(filter: Document = Document(), sort: Document = Document()) : DataSourceFactory<ProductCatalogItemEntity>(filter, sort) {

    /**
     * This cast is unchecked, so an item is only checked when it is read as a product.
     */
    override fun fetchData(filter: Document, sort: Document, startPosition: Int, loadSize: Int, collationLocale: String): Sequence<ProductCatalogItemEntity> =
            CatalogItemAdapter().find(filter, sort, startPosition, loadSize, collationLocale) as Sequence<ProductCatalogItemEntity>
}
