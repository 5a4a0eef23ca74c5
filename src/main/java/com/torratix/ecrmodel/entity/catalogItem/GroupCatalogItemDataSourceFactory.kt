/*
 * Pages group catalog items only, through both the sequence fetch and the paging DataSource. Both
 * paths query CatalogItemAdapter and cast the results unchecked, so a non-group item fails only
 * when it is read.
 */
package com.torratix.ecrmodel.entity.catalogItem

import androidx.paging.DataSource
import com.torratix.ecrmodel.ModelDataSource
import com.torratix.ecrmodel.entity.DataSourceFactory
import kotlin.sequences.Sequence
import org.bson.Document

open class GroupCatalogItemDataSourceFactory(filter: Document = Document(), sort: Document = Document()) : DataSourceFactory<GroupCatalogItemEntity>(filter, sort) {

    /**
     * collationLocale is not passed to find here, so this factory ignores it.
     */
    override fun fetchData(filter: Document, sort: Document, startPosition: Int, loadSize: Int, collationLocale: String): Sequence<GroupCatalogItemEntity> =
            CatalogItemAdapter().find(filter, sort, startPosition, loadSize) as Sequence<GroupCatalogItemEntity>

    /**
     * Builds a ModelDataSource from the inherited skip and limit, and loads each page eagerly into
     * a list.
     */
    override fun create(): DataSource<Int, GroupCatalogItemEntity> = ModelDataSource(skip, limit) { skip, limit -> CatalogItemAdapter().find(filter, sort, skip, limit).toList() as List<GroupCatalogItemEntity> }
}
