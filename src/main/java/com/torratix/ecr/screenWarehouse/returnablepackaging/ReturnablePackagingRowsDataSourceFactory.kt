/*
 * Builds paged rows for the returnable packaging list. Each call to create reloads stock records
 * before any page is fetched. Each page then comes from the catalog product factory, and every
 * product is wrapped as a ProductRowEntity and given its group and stock values. The filter and
 * name sort set in init are passed to every page fetch. stocks starts empty, so fetchData called
 * before create yields rows without stock values.
 */
package com.torratix.ecr.screenWarehouse.returnablepackaging

import androidx.paging.DataSource
import com.torratix.ecr.screenWarehouse.products.ProductRowEntity
import com.torratix.ecr.screenWarehouse.products.ProductRowsDataSourceFactory
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.ModelDataSource
import com.torratix.ecrmodel.entity.DataSourceFactory
import com.torratix.ecrmodel.entity.catalogItem.CatalogItemAdapter
import com.torratix.ecrmodel.entity.catalogItem.GroupCatalogItemEntity
import com.torratix.ecrmodel.entity.catalogItem.ProductCatalogItemDataSourceFactory
import com.torratix.ecrmodel.entity.stock.StockAdapter
import com.torratix.ecrmodel.entity.stock.StockEntity
import org.bson.Document
import java.math.BigDecimal

class ReturnablePackagingRowsDataSourceFactory(
    val ecrModel: Model,
    val filterParam: Document? = null
) : DataSourceFactory<ProductRowEntity>() {

    companion object {
        const val TAG = "ReturnablePackagesDataSourceFCTR"
    }

    private val factory = ProductCatalogItemDataSourceFactory()
    private var groups: List<GroupCatalogItemEntity> = listOf()
    private var stocks: List<StockEntity> = listOf()
    private var amount: BigDecimal = BigDecimal.ZERO

    /**
     * The $or accepts records whose deleted field is false or missing entirely. A non-null
     * filterParam replaces this whole filter but keeps the name sort.
     */
    init {
        // Without an explicit filter, show items that are not deleted and have type 2
        filter = filterParam ?: Document(
            "\$and",
            arrayListOf(
                Document(
                    "\$or", (
                        arrayListOf(
                            Document("deleted", false),
                            Document("deleted", Document("\$exists", false))
                        )
                    )
                ),
                Document("type", 2)
            )
        )
        sort = Document("name", 1)
    }

    /**
     * Resets the shared state on every call, so each new data source sees current stock figures.
     * The returned source forwards every requested range to fetchData and turns the lazy sequence
     * into a list.
     */
    override fun create(): DataSource<Int, ProductRowEntity> {
        groups = CatalogItemAdapter().findAllGroups().toList()
        stocks = StockAdapter().allStocks.toList()
        amount = BigDecimal.ZERO
        return ModelDataSource(skip, limit) { startPosition, loadSize ->
            fetchData(filter, sort, startPosition, loadSize).toList()
        }
    }

    override fun fetchData(
        filter: Document,
        sort: Document,
        startPosition: Int,
        loadSize: Int,
        collationLocale: String
    ) = sequence {
        // Rows are built lazily as the sequence is consumed.
        factory.fetchData(filter, sort, startPosition, loadSize).forEach { product ->
            ProductRowEntity(product).apply {
                // The group is looked up by groupId in ProductRowsDataSourceFactory.groups, and
                // null is set when nothing matches.
                setGroup(ProductRowsDataSourceFactory.groups.find { it._id == groupId })
                // Only the first stock record whose productId matches is used. With no match, the
                // row keeps its default stock values.
                stocks.filter { it.productId == _id }.let {
                    if (it.isNotEmpty()) {
                        setStockTracked(it.first().isStockTracked)
                        setMinimumStock(it.first().minimum)
                        setStockAmount(it.first().amount)
                    }
                }
                yield(this)
            }
        }
    }
}
