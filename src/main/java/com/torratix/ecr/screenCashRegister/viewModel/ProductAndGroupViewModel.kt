/*
 * Supplies a live, paged list of catalog items, loaded ten per page on a five-thread pool and
 * sorted by type, then name. The query is a mutable BSON document handed to the data source
 * factory. The search and group-selection methods edit that document in place and then invalidate
 * the current data source, so that the paging library reloads with the new criteria. A group's
 * children are fetched in the background through the model's product group provider, and their
 * callbacks update the filter again once results arrive.
 */
package com.torratix.ecr.screenCashRegister.viewModel

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.paging.DataSource
import androidx.paging.LivePagedListBuilder
import androidx.paging.PagedList
import com.torratix.ecrmodel.ECRError
import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.entity.catalogItem.CatalogItemAdapter
import com.torratix.ecrmodel.entity.catalogItem.CatalogItemDataSourceFactory
import com.torratix.ecrmodel.entity.catalogItem.CatalogItemEntity
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.bson.BsonBinary
import org.bson.Document

class ProductAndGroupViewModel: ViewModel() {

    /**
     * Assigned once in init. Its current PagedList's data source is what invalidateDataSource
     * invalidates.
     */
    val activeLiveData: LiveData<PagedList<CatalogItemEntity>>

    // Only non-deleted, sellable, non-variation items that have a type
    private var filterList = arrayListOf(
            Document("\$or", arrayListOf(Document("deleted", false), Document("deleted", Document("\$exists", false)))),
            Document("\$or", arrayListOf(
                    Document("isProductForSale", Document("\$exists", false)), Document("isProductForSale", true))),
            Document("\$or", arrayListOf(Document("isVariation", false), Document("isVariation", Document("\$exists", false)))),
            Document("type", Document("\$exists", true)))
    /**
     * Starts as a single "$and" key over the four base conditions. The methods below add or
     * replace other top-level keys in this same document.
     */
    var filter = Document("\$and", filterList)
    /**
     * Sorts ascending by type, then ascending by name.
     */
    private val sort = Document().append("type", 1).append("name", 1)

    init {
        val factory: DataSource.Factory<Int, CatalogItemEntity> =
                CatalogItemDataSourceFactory(filter, sort)

        // Placeholders are off, so the list grows only as pages of ten are actually loaded.
        val pagedListConfig = PagedList.Config.Builder()
                .setEnablePlaceholders(false).setPageSize(10).build()
        val pagedListBuilder = LivePagedListBuilder(factory, pagedListConfig)

        val fetchExecutor: ExecutorService = Executors.newFixedThreadPool(5)
        activeLiveData = pagedListBuilder.setFetchExecutor(fetchExecutor).build()
    }

    /**
     * Name matches the text anywhere in it, ignoring case, while barcode must start with it. For
     * example, "cola" matches the name "Coca-Cola" and the barcode "COLA12", but not the barcode
     * "xcola". The text goes into the regex as is.
     */
    fun search(text: String) {
        filter.remove("name")
        // Document is a map, so appending "$and" replaces the existing key. That is why the list
        // repeats the base conditions alongside the name/barcode clause.
        filter.append(
            "\$and",
            arrayListOf(
                Document(
                    "\$or",
                    arrayListOf(
                        Document("name", Document("\$regex", text).append("\$options", "i")),
                        Document(
                            "barcode",
                            Document("\$regex", "^$text")
                                .append("\$options", "i")
                        )
                    )
                ),
                Document(
                    "\$or",
                    arrayListOf(Document("deleted", false), Document("deleted", Document("\$exists", false)))
                ),
                Document(
                    "\$or", arrayListOf(
                        Document("isProductForSale", Document("\$exists", false)),
                        Document("isProductForSale", true)
                    )
                ),
                Document(
                    "\$or",
                    arrayListOf(Document("isVariation", false), Document("isVariation", Document("\$exists", false)))
                ),
                Document("type", Document("\$exists", true))
            )
        )
        // Makes the paged list reload with the edited filter.
        invalidateDataSource()
    }

    /**
     * Drops any group constraint and excludes the default group by its _id. It does not
     * invalidate, so the change only applies at the next reload.
     */
    fun removeGroupIdFilter(defaultGroupId: EntityId?) {
        filter.remove("groupId")
        filter.append("_id", Document("\$ne", defaultGroupId?.toByteArray()))
    }

    /**
     * Replaces the "$and" clause with an exact productCode match plus the base conditions, which
     * also discards any earlier name/barcode search.
     */
    fun searchByProductCode(text: String) {
        filter.remove("name")
        filter.remove("productCode")
        filter.append(
            "\$and",
            arrayListOf(
                Document("productCode", text),
                Document(
                    "\$or", arrayListOf(
                        Document("isProductForSale", Document("\$exists", false)),
                        Document("isProductForSale", true)
                    )
                ),
                Document(
                    "\$or",
                    arrayListOf(Document("deleted", false), Document("deleted", Document("\$exists", false)))
                ),
                Document(
                    "\$or",
                    arrayListOf(Document("isVariation", false), Document("isVariation", Document("\$exists", false)))
                ),
                Document(
                    "type", Document(
                        "\$exists",
                        true
                    )
                )
            )
        )
        invalidateDataSource()
    }

    fun getDefaultGroup(): CatalogItemEntity {
        // The cast throws if the adapter returns null or some other type.
        return CatalogItemAdapter().findDefaultGroup() as CatalogItemEntity
    }

    fun getGroupByEntityId(entityId: EntityId): CatalogItemEntity {
        // Like getDefaultGroup, this throws if no matching CatalogItemEntity comes back.
        return CatalogItemAdapter().findGroupById(entityId) as CatalogItemEntity
    }

    /**
     * Clears both the _id and groupId constraints. A null group, or one without an id, therefore
     * leaves the list unrestricted by group.
     */
    fun selectGroup(group: CatalogItemEntity?) {
        filter.remove("_id")
        filter.remove("groupId")
        group?._id?.let {
            filter.append("groupId", it.toByteArray())
        }
        invalidateDataSource()
    }

    fun getAllGroupFirstLevelChildren(
        currentGroup: CatalogItemEntity,
        ecrModel: Model,
        completion: ((List<CatalogItemEntity>?, ECRError?) -> Unit)?
    ) {
        // When the group has no _id, no lookup happens and completion is never invoked.
        currentGroup._id?.let {
            ecrModel.productGroupProvider
                .findAllCatalogItemsInBackgroundByGroupId(it) { items, error ->
                    if (error == null) {
                        completion?.invoke(items, null)
                    } else {
                        // On error, callers receive an empty list together with the error, not
                        // null.
                        completion?.invoke(emptyList(), error)
                    }
                }
        }
    }

    /**
     * productIdList is shared by every group's callback. Each callback adds its children's ids to
     * it, so the "_id" "$in" clause grows to cover the children of all groups loaded so far.
     */
    fun selectAllGroups(ecrModel: Model) {
        val productIdList = arrayListOf<BsonBinary>()
        CatalogItemAdapter().findAllGroups().forEach { currentGroup ->
            filter.remove("groupId")
            filter.remove("_id")
            // The children are loaded in the background, so each callback invalidates again once
            // it has set the filter.
            getAllGroupFirstLevelChildren(currentGroup, ecrModel) { firstLevelChilren, error ->
                if (error == null) {
                    // A group without children leaves the filter unchanged and triggers no reload.
                    if (!firstLevelChilren.isNullOrEmpty()) {
                        firstLevelChilren.forEach { item ->
                            productIdList.add(BsonBinary(item._id?.toByteArray()))
                        }
                        // Both appends replace any earlier "deleted" and "_id" keys, each time
                        // pointing at the same growing list.
                        filter.append("deleted", Document("\$ne", true))
                            .append("_id", Document("\$in", productIdList))
                        invalidateDataSource()
                    }
                }
            }
        }
        // Runs right after the loop has cleared groupId and _id, which may be before any
        // background callback has set the "$in" clause.
        invalidateDataSource()
    }

    private fun invalidateDataSource() {
        // Does nothing until the LiveData has produced its first PagedList.
        activeLiveData.value?.dataSource?.invalidate()
    }

    companion object {
        const val TAG = "ProductsAndGroupsViewModel"
    }
}
