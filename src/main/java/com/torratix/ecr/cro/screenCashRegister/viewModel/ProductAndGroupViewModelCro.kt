/*
 * Keeps two paged catalog-item lists for the cash register screen, each driven by a MongoDB-style
 * query Document: one over all typed items (groups and products) and one over products only. Each
 * filter is passed to a CatalogItemDataSourceFactory behind a LivePagedListBuilder with its own
 * five-thread fetch pool. Search, code search and group selection change those same Document
 * objects in place, then invalidate the current data sources so Paging builds new ones. Navigation
 * groups are published through parentGroupsArrayListLiveData, and both pools are shut down in
 * onCleared.
 */
package com.torratix.ecr.cro.screenCashRegister.viewModel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.paging.LivePagedListBuilder
import androidx.paging.PagedList
import com.torratix.ecr.searchWithDiacritics
import com.torratix.ecrmodel.ECRError
import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.entity.catalogItem.CatalogItemAdapter
import com.torratix.ecrmodel.entity.catalogItem.CatalogItemDataSourceFactory
import com.torratix.ecrmodel.entity.catalogItem.CatalogItemEntity
import com.torratix.ecrmodel.entity.catalogItem.CatalogItemType
import java.util.concurrent.Executors
import org.bson.Document

class ProductAndGroupViewModelCro(type: CatalogItemType? = null): ViewModel() {

    companion object {
        const val TAG = "ProductsAndGroupsViewModel"
    }

    /**
     * Sorts by type ascending, then name ascending, and is shared by both factories.
     */
    private val sort = Document().append("type", 1).append("name", 1)

    /**
     * Separate pools let the mixed list and the product list fetch pages independently of each
     * other.
     */
    private val fetchExecutor = Executors.newFixedThreadPool(5)
    private val fetchExecutorProducts = Executors.newFixedThreadPool(5)

    /**
     * Base conditions kept so selectGroup can rebuild the filters after a search has replaced
     * their "$and" entry.
     */
    private var filterList: ArrayList<Document> = arrayListOf()
    private var filterListProducts: ArrayList<Document> = arrayListOf()
    var filter = Document()
    var filterProducts = Document()

    val childGroupsArrayListLiveData: MutableLiveData<List<CatalogItemEntity>> = MutableLiveData()
    val parentGroupsArrayListLiveData: MutableLiveData<List<CatalogItemEntity>> = MutableLiveData()

    val activeLiveData: LiveData<PagedList<CatalogItemEntity>>
    val activeLiveDataProducts: LiveData<PagedList<CatalogItemEntity>>

    init {
        // Temporary list that matches items whose "deleted" flag is false or absent; the next
        // statement wraps it in an "$or".
        filterList = arrayListOf(
                Document("deleted", false), Document("deleted", Document("\$exists", false))
        )

        // Each absent flag counts as the permissive value: not deleted, for sale, not a variation,
        // not returnable. Requiring "type" to exist admits groups and products alike.
        filterList = arrayListOf(
                Document("\$or", filterList),
                Document("\$or", arrayListOf(Document("isProductForSale", Document("\$exists", false)), Document("isProductForSale", true))),
                Document("\$or", arrayListOf(Document("isVariation", false), Document("isVariation", Document("\$exists", false)))),
                Document("\$or", arrayListOf(Document("isReturnable", false), Document("isReturnable", Document("\$exists", false)))),
                Document("type", Document("\$exists", true))
        )

        filterListProducts = arrayListOf(
                Document("\$or", arrayListOf(Document("deleted", false), Document("deleted", Document("\$exists", false)))),
                Document("\$or", arrayListOf(Document("isProductForSale", Document("\$exists", false)), Document("isProductForSale", true))),
                Document("\$or", arrayListOf(Document("isVariation", false), Document("isVariation", Document("\$exists", false)))),
                Document("\$or", arrayListOf(Document("isReturnable", false), Document("isReturnable", Document("\$exists", false)))),
                Document("type", CatalogItemType.PRODUCT.value)
        )

        filter = Document("\$and", filterList)
        filterProducts = Document("\$and", filterListProducts)

        // Page size is 10 with placeholders off, so the PagedList grows as pages arrive instead of
        // reporting the full count up front.
        activeLiveData = LivePagedListBuilder(CatalogItemDataSourceFactory(filter, sort), PagedList.Config.Builder().setEnablePlaceholders(false).setPageSize(10).build())
                .setFetchExecutor(fetchExecutor)
                .build()
        
        activeLiveDataProducts = LivePagedListBuilder(CatalogItemDataSourceFactory(filterProducts, sort), PagedList.Config.Builder().setEnablePlaceholders(false).setPageSize(10).build())
                .setFetchExecutor(fetchExecutorProducts)
                .build()

        // Starts both group lists empty, so observers get a non-null value before selectGroups
        // runs.
        childGroupsArrayListLiveData.value = arrayListOf()
        parentGroupsArrayListLiveData.value = arrayListOf()
    }

    /**
     * Document.append replaces an existing key, so the new "$and" overwrites the base conditions
     * while keeping any "groupId" or "_id" key. Example: after selectGroup(g) and then
     * search("12"), the filter holds the new "$and" plus g's groupId.
     */
    fun search(text: String) {
        filter.remove("name")
        filter.append("\$and", arrayListOf(
                Document("\$or", arrayListOf(Document("name", Document("\$regex", text.searchWithDiacritics()).append("\$options", "i")), Document("barcode", Document("\$regex", "^$text").append("\$options", "i")))),
                Document("\$or", arrayListOf(Document("deleted", false), Document("deleted", Document("\$exists", false)))),
                Document("\$or", arrayListOf(Document("isProductForSale", Document("\$exists", false)), Document("isProductForSale", true))),
                Document("\$or", arrayListOf(Document("isVariation", false), Document("isVariation", Document("\$exists", false)))),
                Document("isReturnable", Document("\$ne", true)),
                Document("type", Document("\$exists", true))
        ))

        filterProducts.remove("name")
        filterProducts.append("\$and", arrayListOf(
                Document("\$or", arrayListOf(Document("name", Document("\$regex", text.searchWithDiacritics()).append("\$options", "i")), Document("barcode", Document("\$regex", "^$text").append("\$options", "i")))),
                Document("\$or", arrayListOf(Document("deleted", false), Document("deleted", Document("\$exists", false)))),
                Document("\$or", arrayListOf(Document("isProductForSale", Document("\$exists", false)), Document("isProductForSale", true))),
                Document("\$or", arrayListOf(Document("isVariation", false), Document("isVariation", Document("\$exists", false)))),
                Document("isReturnable", Document("\$ne", true)),
                Document("type", Document("\$exists", true)),
                Document("type", CatalogItemType.PRODUCT.value)
        ))

        invalidateDataSource()
    }

    /**
     * Drops the group restriction and excludes the item whose _id equals the given id's bytes. No
     * invalidation happens here, so the change reaches the lists only at the next invalidation.
     */
    fun removeGroupIdFilter(defaultGroupId: EntityId?) {
        filter.remove("groupId")
        filter.append("_id", Document("\$ne", defaultGroupId?.toByteArray()))

        filterProducts.remove("groupId")
        filterProducts.append("_id", Document("\$ne", defaultGroupId?.toByteArray()))

    }

    /**
     * Matches productCode or supplierCode case-insensitively anywhere in the value. Unlike search,
     * it adds no isReturnable condition.
     */
    fun searchByProductCode(text: String) {
        filter.remove("name")
        filter.remove("productCode")
        filter.remove("supplierCode")
        filter.append("\$and", arrayListOf(
                Document("\$or", arrayListOf(Document("productCode", Document("\$regex", text).append("\$options", "i")), Document("supplierCode", Document("\$regex", text).append("\$options", "i")))),
                Document("\$or", arrayListOf(Document("deleted", false), Document("deleted", Document("\$exists", false)))),
                Document("\$or", arrayListOf(Document("deleted", false), Document("deleted", Document("\$exists", false)))),
                Document("\$or", arrayListOf(Document("isProductForSale", Document("\$exists", false)), Document("isProductForSale", true))),
                Document("\$or", arrayListOf(Document("isVariation", false), Document("isVariation", Document("\$exists", false)))),
                Document("type", Document("\$exists", true))
        ))

        filterProducts.remove("name")
        filterProducts.remove("productCode")
        filterProducts.remove("supplierCode")
        filterProducts.append("\$and", arrayListOf(
                Document("\$or", arrayListOf(Document("productCode", Document("\$regex", text).append("\$options", "i")), Document("supplierCode", Document("\$regex", text).append("\$options", "i")))),
                Document("\$or", arrayListOf(Document("deleted", false), Document("deleted", Document("\$exists", false)))),
                Document("\$or", arrayListOf(Document("deleted", false), Document("deleted", Document("\$exists", false)))),
                Document("\$or", arrayListOf(Document("isProductForSale", Document("\$exists", false)), Document("isProductForSale", true))),
                Document("\$or", arrayListOf(Document("isVariation", false), Document("isVariation", Document("\$exists", false)))),
                Document("type", Document("\$exists", true)),
                Document("type", CatalogItemType.PRODUCT.value)
        ))

        invalidateDataSource()
    }

    fun getDefaultGroup(): CatalogItemEntity? {
        return CatalogItemAdapter().findDefaultGroup()
    }

    fun getMostSellingProducts(): PagedList<CatalogItemEntity> {
        return CatalogItemAdapter().findMostSellingProducts()
    }

    /**
     * Casting to the non-null type throws if the lookup returns null.
     */
    fun getGroupByEntityId(entityId: EntityId): CatalogItemEntity {
        return CatalogItemAdapter().findGroupById(entityId) as CatalogItemEntity
    }

    /**
     * clear() discards any search "$and" and any "_id" exclusion, leaving only the base
     * conditions. A null group, or one without an _id, lists every matching item without a group
     * restriction.
     */
    fun selectGroup(group: CatalogItemEntity?) {
        filter.clear()
        filter.append( "\$and", filterList)
        group?._id?.let {
            filter.append("groupId", it.toByteArray())
        }

        filterProducts.clear()
        filterProducts.append( "\$and", filterListProducts)
        group?._id?.let {
            filterProducts.append("groupId", it.toByteArray())
        }

        invalidateDataSource()
    }

    /**
     * If currentGroup has no _id, the completion is never called. On error it receives an empty
     * list together with the error instead of the items.
     */
    fun getAllGroupFirstLevelChildren(currentGroup: CatalogItemEntity, ecrModel: Model, completion: ((List<CatalogItemEntity>?, ECRError?) -> Unit)?) {
        currentGroup._id?.let {
            ecrModel.productGroupProvider.findAllCatalogItemsInBackgroundByGroupId(it) { items, error ->
                if (error == null) {
                    completion?.invoke(items, null)
                } else {
                    completion?.invoke(listOf(), error)
                }
            }
        }
        
    }

    /**
     * Publishes the default group's direct children as the parent group list. If there is no
     * default group, nothing happens.
     */
    fun selectGroups(ecrModel: Model) {
        getDefaultGroup()?.let { currentGroup: CatalogItemEntity ->

            getAllGroupFirstLevelChildren(currentGroup, ecrModel) { subGroups: List<CatalogItemEntity>?, ecrError: ECRError? ->

                val mutableList: MutableList<CatalogItemEntity> = mutableListOf()

                subGroups?.let {
                    mutableList.addAll(it)
                }

                // The returnable-packaging default group is appended to the children before the
                // list is filtered.
                val returnablePackagingGroup = CatalogItemAdapter().findReturnablePackagingDefaultGroup()
                returnablePackagingGroup?.let {
                    mutableList.add(it)
                }

                // The list is published only when the lookup succeeded and returned at least one
                // child; otherwise the previous value stays. Only GROUP items are kept, any item
                // named "default_returnable_packaging_group" is dropped, and the rest are sorted
                // by name. LiveData.setValue must be called on the main thread.
                if (ecrError == null && !subGroups.isNullOrEmpty()) {
                    parentGroupsArrayListLiveData.value = mutableList.filter { it.type == CatalogItemType.GROUP && it.name != "default_returnable_packaging_group" }
                            .sortedBy { it.name }.toMutableList()
                }
            }
        }
    }

    /**
     * Shutting the pools down stops them from taking new page fetches once the ViewModel is gone.
     */
    override fun onCleared() {
        super.onCleared()
        fetchExecutor.shutdown()
        fetchExecutorProducts.shutdown()
    }

    /**
     * A list whose first PagedList has not been delivered yet has a null value and is skipped.
     * Invalidating makes LivePagedList request a new data source from its factory and reload from
     * the first page.
     */
    private fun invalidateDataSource() {
        activeLiveData.value?.dataSource?.invalidate()
        activeLiveDataProducts.value?.dataSource?.invalidate()
    }
}
