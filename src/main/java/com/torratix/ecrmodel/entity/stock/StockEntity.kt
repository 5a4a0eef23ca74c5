package com.torratix.ecrmodel.entity.stock

import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.entity.Entity
import java.io.Serializable
import java.math.BigDecimal

/**
 * This object represents a document of the db 'stock' collection: the amount of one product held
 * in one warehouse.
 */
open class StockEntity(
    override var _id: EntityId? = null,
    var productId: EntityId? = null,
    var warehouseId: EntityId? = null,
    var amount: BigDecimal? = null,
    var isStockTracked: Boolean? = null,
    var minimum: BigDecimal? = null
) : Entity(), Serializable {

    companion object {
        const val TAG = "StockEntity"
    }
}
