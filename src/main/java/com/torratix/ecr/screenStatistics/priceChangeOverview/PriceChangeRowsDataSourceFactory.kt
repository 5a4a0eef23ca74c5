/*
 * Supplies paged data sources that read price changes from PriceChangeAdapter one page at a time
 * and turn each into a PriceChangeRowEntity. The names come from lookup maps kept in the companion
 * object and shared by every factory. Those maps must be filled before loading starts for names to
 * appear. With empty maps, each row shows "-" as the product and has no document.
 */
package com.torratix.ecr.screenStatistics.priceChangeOverview

import androidx.paging.DataSource
import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.ModelDataSource
import com.torratix.ecrmodel.entity.DataSourceFactory
import com.torratix.ecrmodel.entity.catalogItem.ProductCatalogItemEntity
import com.torratix.ecrmodel.entity.pricechange.PriceChangeAdapter
import com.torratix.ecrmodel.entity.pricechange.PriceChangeEntity
import com.torratix.ecrmodel.entity.warehousedocument.WarehouseDocumentEntity
import com.torratix.ecrmodel.entity.warehousedocumentitem.WarehouseDocumentItemEntity
import org.bson.Document

class PriceChangeRowsDataSourceFactory(
        filter: Document = Document(),
        sort: Document = Document()

) : DataSourceFactory<PriceChangeRowEntity>(filter, sort) {
    companion object {
        const val TAG = "PriceChangeRowsFCTR"
        const val INITIAL_LOAD_SIZE = 30

        /**
         * mapPriceChange reads only warehouseDocumentIdsWithItems, productsById and docsById, not
         * these three lists.
         */
        var warehouseDocuments = listOf<WarehouseDocumentEntity>()
        var warehouseDocumentItems = listOf<WarehouseDocumentItemEntity>()
        var products = listOf<ProductCatalogItemEntity>()

        var warehouseDocumentIdsWithItems = setOf<EntityId>()
        var productsById = mapOf<EntityId, ProductCatalogItemEntity>()
        var docsById = mapOf<EntityId, WarehouseDocumentEntity>()
    }

    /**
     * The first load asks for INITIAL_LOAD_SIZE rows starting at the base class's skip. toList
     * runs the lazy sequence so the whole page is fetched here.
     */
    override fun create(): DataSource<Int, PriceChangeRowEntity> =
            ModelDataSource(skip, INITIAL_LOAD_SIZE) { startPosition, loadSize ->
                fetchData(filter, sort, startPosition, loadSize).toList()
            }

    private fun mapPriceChange(priceChange: PriceChangeEntity): PriceChangeRowEntity =
        PriceChangeRowEntity(priceChange).apply {
            productName = productsById[priceChange.productId]?.name ?: "-"
            // A document is kept only if its id is in warehouseDocumentIdsWithItems. An id found
            // in docsById but missing from that set still leaves the row with no document id or
            // name.
            if (priceChange.warehouseDocumentId != null && warehouseDocumentIdsWithItems.contains(priceChange.warehouseDocumentId)) {
                warehouseDocumentId = priceChange.warehouseDocumentId
                warehouseDocumentName = docsById[priceChange.warehouseDocumentId]?.warehouseDocumentNumber
            } else {
                warehouseDocumentId = null
                warehouseDocumentName = null
            }
        }

    override fun fetchData(
        filter: Document,
        sort: Document,
        startPosition: Int,
        loadSize: Int,
        collationLocale: String
    ): Sequence<PriceChangeRowEntity> = sequence {
        PriceChangeAdapter().find(filter, sort, startPosition, loadSize).forEach { priceChange ->
            yield(mapPriceChange(priceChange))
        }
    }

}
