/*
 * Pages non-deleted catalog groups, sorted by name, as product group rows, and can hide the root
 * group and returnable groups. The init block builds the filter and sort once. Each call to create
 * reloads the full group list. Every page fetched then wraps the raw items and links each row to
 * its parent and child groups from that list. Until create runs, that list is empty, so rows get
 * no links.
 */
package com.torratix.ecr.screenWarehouse.productgroups

import androidx.paging.DataSource
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.ModelDataSource
import com.torratix.ecrmodel.entity.DataSourceFactory
import com.torratix.ecrmodel.entity.catalogItem.CatalogItemAdapter
import com.torratix.ecrmodel.entity.catalogItem.CatalogItemType
import com.torratix.ecrmodel.entity.catalogItem.GroupCatalogItemDataSourceFactory
import com.torratix.ecrmodel.entity.catalogItem.GroupCatalogItemEntity
import org.bson.Document

class ProductGroupRowsDataSourceFactory(
    val ecrModel: Model,
    showDefaultGroup: Boolean = true,
    showReturnable: Boolean = true
) : DataSourceFactory<ProductGroupRowEntity>() {

    companion object {
        const val TAG = "ProductsDataSourceFCTR"
    }

    private val factory = GroupCatalogItemDataSourceFactory()

    private var groups = listOf<GroupCatalogItemEntity>()

    init {
        // A record counts as not deleted when its "deleted" field is false or absent.
        val baseFilter = arrayListOf(Document("deleted", false), Document("deleted", Document("\$exists", false)))
        val filters = arrayListOf(Document("\$or", baseFilter), Document("type", CatalogItemType.GROUP.value))
        // Both optional clauses are inserted at index 1, ahead of the type test; order has no
        // effect on an $and match.
        if (!showDefaultGroup) filters.add(1, Document("isRoot", Document("\$ne", true)))
        if (!showReturnable) filters.add(1, Document("isReturnable", Document("\$ne", true)))
        filter = Document("\$and", filters)
        sort = Document("name", 1)
    }

    /**
     * Reloads all groups and creates a data source that pages through the
     * group rows using the current filter and sort.
     */
    override fun create(): DataSource<Int, ProductGroupRowEntity> {
        // Refreshed on every create, so rows link against groups as they were when this data
        // source was created.
        groups = CatalogItemAdapter().findAllGroups().toList()

        return ModelDataSource<ProductGroupRowEntity>(
            skip = skip,
            limit = limit,
            fetchData = { startPosition, loadSize ->
                fetchData(filter, sort, startPosition, loadSize).toList()
            })
    }

    override fun fetchData(
        filter: Document, sort: Document, startPosition: Int, loadSize: Int, collationLocale: String
    ) = sequence {
        factory.fetchData(filter, sort, startPosition, loadSize).forEach {
            val row = ProductGroupRowEntity(it)
            // The parent is null when no group's _id matches; the children are every group whose
            // groupId is this row's _id.
            row.parentGroup = groups.firstOrNull { it._id == row.groupId }
            row.groups.addAll(groups.filter { it.groupId == row._id })
            yield(row)
        }
    }
}
