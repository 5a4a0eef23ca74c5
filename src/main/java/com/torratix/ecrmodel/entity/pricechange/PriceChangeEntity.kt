/*
 * Holds one price change: the product and warehouse document it refers to, old and new buying and
 * selling prices with their currency strings, an order flag and a creation time. Every property is
 * nullable with a null default, so PriceChangeEntity() gives the empty instance that
 * PriceChangeAdapter.load fills field by field.
 */
package com.torratix.ecrmodel.entity.pricechange

import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.entity.Entity
import java.io.Serializable
import java.math.BigDecimal
import java.util.Date

/**
 * This object represents a document of the db 'PriceChange' collection.
 */
open class PriceChangeEntity(
    override var _id: EntityId? = null,
    var productId: EntityId? = null,
    var warehouseDocumentId: EntityId? = null,
    var oldBuyingPrice: BigDecimal? = null,
    var oldSellingPrice: BigDecimal? = null,
    var newBuyingPrice: BigDecimal? = null,
    var newSellingPrice: BigDecimal? = null,
    var oldSellingCurrency: String? = null,
    var newSellingCurrency: String? = null,
    var oldBuyingCurrency: String? = null,
    var newBuyingCurrency: String? = null,
    var isFromOrder: Boolean? = null,
    var createdAt: Date? = null,
): Entity(), Serializable {

    companion object {
        const val TAG = "PriceChangeEntity"
    }
}
