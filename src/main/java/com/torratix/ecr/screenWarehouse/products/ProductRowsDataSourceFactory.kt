/*
 * Builds the paged rows of the warehouse product list from catalog items. A paging DataSource from
 * create() asks fetchData for each window, and fetchData queries catalog items, keeps only
 * products and turns each into a ProductRowEntity through mapProduct. mapProduct joins each
 * product with the group, VAT and stock data held in the companion, so those lists must be filled
 * before pages load. When the low-stock filter is on, it also marks which rows are shown. A
 * private helper can work out a product's stock from closed journal entries and warehouse document
 * items.
 */
package com.torratix.ecr.screenWarehouse.products

import android.util.Log

import androidx.paging.DataSource

import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.ModelDataSource
import com.torratix.ecrmodel.config.entities.VAT
import com.torratix.ecrmodel.entity.DataSourceFactory
import com.torratix.ecrmodel.entity.catalogItem.CatalogItemAdapter
import com.torratix.ecrmodel.entity.catalogItem.CatalogItemEntity
import com.torratix.ecrmodel.entity.catalogItem.GroupCatalogItemEntity
import com.torratix.ecrmodel.entity.catalogItem.ProductCatalogItemEntity
import com.torratix.ecrmodel.entity.journalentry.JournalEntryAdapter
import com.torratix.ecrmodel.entity.stock.StockEntity
import com.torratix.ecrmodel.entity.warehousedocument.WarehouseDocumentAdapter
import com.torratix.ecrmodel.entity.warehousedocument.WarehouseDocumentType
import com.torratix.ecrmodel.entity.warehousedocumentitem.WarehouseDocumentItemAdapter

import java.math.BigDecimal

import org.bson.Document

class ProductRowsDataSourceFactory : DataSourceFactory<ProductRowEntity>() {

    /**
     * Companion fields are static, so every factory instance and every page read the same filter
     * flag and lookup data.
     */
    companion object {
        const val TAG = "ProductsDataSourceFCTR"

        /**
         * When true, mapProduct sets each row's shown flag from the low-stock rule; when false,
         * the flag is left as ProductRowEntity sets it.
         */
        var isLowStockFilterEnabled = false

        var groups: List<GroupCatalogItemEntity> = emptyList()
        var vats: List<VAT> = emptyList()
        /**
         * Stock records keyed by product id; a product with no entry keeps the row's default stock
         * fields.
         */
        var stocks = hashMapOf<EntityId, StockEntity>()
    }

    /**
     * Page size passed to ModelDataSource along with the inherited skip offset.
     */
    val initialLoadSize = 30

    init {
        // Default order is by name ascending, using the BSON sort convention where 1 means
        // ascending.
        sort = Document("name", 1)
    }

    /**
     * The lambda turns the lazy sequence into a list, so each page request runs its query right
     * away.
     */
    override fun create(): DataSource<Int, ProductRowEntity> {
        return ModelDataSource(
            skip, initialLoadSize,
            { startPosition, loadSize ->
                this.fetchData(filter, sort, startPosition, loadSize).toList()
            }
        )
    }

    /**
     * Items that are not products are dropped after the skip and limit are applied, so a page may
     * hold fewer rows than loadSize: with a limit of 30 and 5 group items, it yields 25 rows.
     */
    override fun fetchData(
        filter: Document,
        sort: Document,
        startPosition: Int,
        loadSize: Int,
        collationLocale: String
    ): Sequence<ProductRowEntity> = sequence {
        CatalogItemAdapter()
            .find(
                filter = filter,
                sort = sort,
                skip = startPosition,
                limit = loadSize
            ).forEach { it ->
                if (it is ProductCatalogItemEntity) {
                    yield(mapProduct(it))
                }
            }
    }

    /**
     * Same product mapping as fetchData but with no skip, limit or sort, so all matching items are
     * read when the sequence is iterated.
     */
    fun fetchAllFilteredData(filter: Document): Sequence<ProductRowEntity> = sequence {
        CatalogItemAdapter()
            .find(filter = filter).forEach { it ->
                if (it is ProductCatalogItemEntity) {
                    yield(mapProduct(it))
                }
            }
    }

    /**
     * The cast throws for any item that is not a product; both fetch methods only pass
     * ProductCatalogItemEntity.
     */
    internal fun mapProduct(catalogItem: CatalogItemEntity): ProductRowEntity {
        val product = catalogItem as ProductCatalogItemEntity
        val model = ProductRowEntity(product)
        model.setGroup(groups.firstOrNull { model.groupId == it._id })
        // The VAT list is searched from its end, so when several entries share the product's first
        // VAT id, the last one wins.
        model.setVat(vats.asReversed().firstOrNull { model.vatIds?.firstOrNull() == it.id })

        // A missing id or a missing stock entry leaves the stock fields untouched.
        model._id?.let { id ->
            stocks[id]?.let { stock: StockEntity ->
                model.setStockTracked(stock.isStockTracked == true)
                model.setMinimumStock(stock.minimum)
                model.setStockAmount(stock.amount)
            }
        }

        if (isLowStockFilterEnabled) {
            // A row is shown only if stock is tracked and it is low. An untracked product is
            // hidden, even below its minimum.
            model.setShown(if (model.isStockTracked() == true && shouldShowLowStockProduct(model)) true else false)
        }

        return model
    }

    /**
     * Counts stock as the net warehouse movements minus the sum of closed journal quantities. If
     * an inventory exists, both sums start at its creation time; otherwise they cover the whole
     * history.
     */
    private fun getStockFromJournalsAndWarehouse(productId: EntityId): BigDecimal {
        var journalsStockQuantity = BigDecimal.ZERO
        var warehouseStockQuantity = BigDecimal.ZERO
        var stockQuantity = BigDecimal.ZERO

        val lastInventory = WarehouseDocumentAdapter().getLastInventory()

        if (lastInventory != null) {
            lastInventory.createdAt?.let { date ->

                JournalEntryAdapter()
                    .findClosedJournalsByProductIdFromDate(productId, date)
                    .forEach { journalEntry ->
                        journalsStockQuantity = journalsStockQuantity.add(journalEntry.quantity ?: BigDecimal.ZERO)
                    }

                lastInventory.createdAt?.let { date ->
                    WarehouseDocumentItemAdapter()
                        .findAllWarehouseItemsByProductIdFromDate(productId, date)
                        ?.forEach { warehouseItem ->
                            val warehouseId = warehouseItem.warehouseDocumentId
                            val warehouseEntity = warehouseId?.let {
                                WarehouseDocumentAdapter().findWarehouseDocument(it)
                            }
                            warehouseEntity?.let { warehouseDocument ->
                                warehouseStockQuantity =
                                    if (warehouseDocument.warehouseDocumentType == WarehouseDocumentType.INVENTORY) {
                                        warehouseItem.quantity?.subtract(
                                            warehouseItem.stockQuantity ?: BigDecimal.ZERO
                                        )
                                        warehouseStockQuantity.add(
                                            warehouseItem.stockQuantity ?: BigDecimal.ZERO
                                        )
                                    } else if (warehouseDocument.warehouseDocumentType == WarehouseDocumentType.WRITE_OFF_GOODS
                                        || warehouseDocument.warehouseDocumentType == WarehouseDocumentType.RETURN_INCOMING_RECEIPT
                                    ) {
                                        // Write-offs and incoming-receipt returns subtract the
                                        // absolute quantity, so a stored 3 or -3 both remove 3.
                                        warehouseStockQuantity.subtract(warehouseItem.quantity?.abs() ?: BigDecimal.ZERO)
                                    } else {
                                        warehouseStockQuantity.add(warehouseItem.quantity ?: BigDecimal.ZERO)
                                    }
                            }
                        }
                }
                // Example: warehouse movements of 10 and journal quantities of 4 give a stock of
                // 6.
                stockQuantity = warehouseStockQuantity.subtract(journalsStockQuantity)
            }
        } else {
            // With no inventory document, every closed journal and every warehouse item for the
            // product is summed.
            JournalEntryAdapter()
                .findClosedJournalsByProductId(productId).forEach { journalEntry ->
                    journalsStockQuantity = journalsStockQuantity.add(journalEntry.quantity ?: BigDecimal.ZERO)
                }

            WarehouseDocumentItemAdapter()
                .findAllWarehouseItemsByProductId(productId).forEach { warehouseItem ->
                    val warehouseId = warehouseItem.warehouseDocumentId
                    val warehouseEntity = warehouseId?.let {
                        WarehouseDocumentAdapter().findWarehouseDocument(it)
                    }
                    warehouseEntity?.let { warehouseDocument ->
                        warehouseStockQuantity =
                            if (warehouseDocument.warehouseDocumentType == WarehouseDocumentType.INVENTORY) {
                                // An inventory item adds its difference from the recorded stock:
                                // counted 12 against a recorded 10 adds 2.
                                warehouseStockQuantity.add(
                                    warehouseItem.quantity?.subtract(
                                        warehouseItem.stockQuantity ?: BigDecimal.ZERO
                                    ) ?: BigDecimal.ZERO
                                )
                            } else if (warehouseDocument.warehouseDocumentType == WarehouseDocumentType.WRITE_OFF_GOODS
                                || warehouseDocument.warehouseDocumentType == WarehouseDocumentType.RETURN_INCOMING_RECEIPT
                            ) {
                                warehouseStockQuantity.subtract(warehouseItem.quantity?.abs() ?: BigDecimal.ZERO)
                            } else {
                                // Any other document type adds its quantity as signed.
                                warehouseStockQuantity.add(warehouseItem.quantity ?: BigDecimal.ZERO)
                            }
                    }
                }
            stockQuantity = warehouseStockQuantity.subtract(journalsStockQuantity)
        }
        // Both partial sums are logged under TAG for debugging.
        Log.d(TAG, "Journals stock quantity $journalsStockQuantity")
        Log.d(TAG, "Warehouse stock quantity $warehouseStockQuantity")

        return stockQuantity
    }

    // Low stock: a minimum is set and the stock amount is unknown or not above it
    private fun shouldShowLowStockProduct(product: ProductRowEntity): Boolean {
        // With a minimum of 5, an amount of 5 or an unknown amount counts as low and 6 does not. A
        // product with no minimum is never low.
        return product.getMinimumStock()?.let { minimumStock ->
            !(product.getStockAmount()?.let { it > minimumStock } ?: false)
        } ?: false
    }
}
