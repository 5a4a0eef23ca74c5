/*
 * Wraps a price-change record as a display row that also carries a product name and a warehouse
 * document name. The init block copies the record's fields, and the factory then fills the names
 * directly. Otherwise the two set methods resolve the names from the attached lists and cache
 * them. compareTo orders rows by these names, then by the four prices, and finally by the ids.
 */
package com.torratix.ecr.screenStatistics.priceChangeOverview

import com.torratix.ecrmodel.entity.Entity
import com.torratix.ecrmodel.entity.catalogItem.ProductCatalogItemEntity
import com.torratix.ecrmodel.entity.pricechange.PriceChangeEntity
import com.torratix.ecrmodel.entity.warehousedocument.WarehouseDocumentEntity
import com.torratix.ecrmodel.entity.warehousedocumentitem.WarehouseDocumentItemEntity

class PriceChangeRowEntity(
    priceChangeEntity: PriceChangeEntity,
) : PriceChangeEntity() {
    /**
     * A null name means it has not been resolved yet, or that the lookup found nothing.
     */
    var productName: String? = null
    var warehouseDocumentName: String? = null

    /**
     * These lists are empty by default, so both set methods return no match until a caller fills
     * them.
     */
    var productList: List<ProductCatalogItemEntity> = emptyList()
    var warehouseDocumentList: List<WarehouseDocumentEntity> = emptyList()
    var warehouseDocumentItemsList: List<WarehouseDocumentItemEntity> = emptyList()

    /**
     * warehouseDocumentId is not copied here; PriceChangeRowsDataSourceFactory.mapPriceChange
     * assigns it after construction.
     */
    init {
        this._id = priceChangeEntity._id
        this.productId = priceChangeEntity.productId
        this.oldBuyingPrice = priceChangeEntity.oldBuyingPrice
        this.newBuyingPrice = priceChangeEntity.newBuyingPrice
        this.oldSellingPrice = priceChangeEntity.oldSellingPrice
        this.newSellingPrice = priceChangeEntity.newSellingPrice
        this.oldBuyingCurrency = priceChangeEntity.oldBuyingCurrency
        this.oldSellingCurrency = priceChangeEntity.oldSellingCurrency
        this.newBuyingCurrency = priceChangeEntity.newBuyingCurrency
        this.newSellingCurrency = priceChangeEntity.newSellingCurrency
        this.isFromOrder = priceChangeEntity.isFromOrder
        this.createdAt = priceChangeEntity.createdAt
    }

    // Looks up the document number in warehouseDocumentList once and caches it
    fun setWarehouseDocumentName(): String? {
        if (warehouseDocumentName != null) return warehouseDocumentName
        // If several documents share the id, findLast picks the last one.
        val entity = warehouseDocumentList.findLast { it._id == warehouseDocumentId }
        warehouseDocumentName = entity?.warehouseDocumentNumber
        return warehouseDocumentName
    }

    // Looks up the product name in productList once and caches it
    fun setWarehouseProductName(): String {
        // A failed lookup leaves productName null, so the method returns "-" uncached and repeats
        // the search on the next call.
        if (productName != null) return productName!!
        val product = productList.findLast { it._id == productId }
        productName = product?.name
        return productName ?: "-"
    }

    /**
     * Any non-row compares as -1, and so does a row whose own name or price is null, whatever the
     * other holds; a null name on the other side compares as "". For example, "Apple" against
     * "Banana" gives a negative result and stops there.
     */
    override fun compareTo(other: Entity): Int {
        if (other !is PriceChangeRowEntity) return -1

        var result = productName?.compareTo(other.productName ?: "") ?: -1
        if (result != 0) return result

        result = warehouseDocumentName?.compareTo(other.warehouseDocumentName ?: "") ?: -1
        if (result != 0) return result

        result = oldBuyingPrice?.compareTo(other.oldBuyingPrice) ?: -1
        if (result != 0) return result

        result = oldSellingPrice?.compareTo(other.oldSellingPrice) ?: -1
        if (result != 0) return result

        result = newBuyingPrice?.compareTo(other.newBuyingPrice) ?: -1
        if (result != 0) return result

        result = newSellingPrice?.compareTo(other.newSellingPrice) ?: -1
        if (result != 0) return result

        // When every compared field is equal but an id differs, the result is -1, so 0 means all
        // fields and both ids match.
        if (warehouseDocumentId != other.warehouseDocumentId) return -1

        if (productId != other.productId) return -1

        return 0
    }
}
