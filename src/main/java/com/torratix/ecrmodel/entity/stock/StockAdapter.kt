/*
 * Maps stock records between StockEntity and BSON documents in the stock collection. It provides
 * queries by record or product id and upsertor setters, including an increment for changing the
 * amount.
 */
package com.torratix.ecrmodel.entity.stock

import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.storage.MongoDBEntityAdapter
import com.torratix.ecrmodel.storage.MongoDBUpsertor
import java.math.BigDecimal
import org.bson.Document
import org.bson.types.Binary
import org.bson.types.Decimal128

class StockAdapter : MongoDBEntityAdapter<StockEntity>() {

    companion object {
        const val FNId = "_id"
        const val FNProductId = "productId"
        const val FNWarehouseId = "warehouseId"
        const val FNAmount = "amount"
        const val FNIsStockTracked = "isStockTracked"
        const val FNMinimum = "minimum"
        const val FNSource = "source"
        /**
         * Every save and every updateSource call writes this value, so records written from this
         * side always carry it.
         */
        const val ANDROID_SOURCE = "android-source-stock-add-provider"
        const val COLLECTION = "stock"
    }

    override val collection: String = COLLECTION

    /**
     * Null properties are skipped, so saving never clears a stored field.
     */
    override fun save(upsertor: MongoDBUpsertor, entity: StockEntity) {
        // Ids are stored as byte arrays, which is the same form findStock and findStockByProductId
        // query with.
        entity.productId?.let { upsertor.set(FNProductId, it.toByteArray()) }
        entity.warehouseId?.let { upsertor.set(FNWarehouseId, it.toByteArray()) }
        entity.amount?.let { upsertor.set(FNAmount, it) }
        entity.isStockTracked?.let { upsertor.set(FNIsStockTracked, it) }
        entity.minimum?.let { upsertor.set(FNMinimum, it) }
        upsertor.set(FNSource, ANDROID_SOURCE)
    }

    override fun load(document: Document): StockEntity {
        val entity = StockEntity()
        // The cast is unchecked, so a document without a binary _id makes load throw, while the
        // safe casts below give null for a missing or differently typed field.
        entity._id = EntityId((document.get(FNId) as Binary).data)
        entity.productId = (document.get(FNProductId) as? Binary)?.let { EntityId(it.data) }
        entity.warehouseId = (document.get(FNWarehouseId) as? Binary)?.let { EntityId(it.data) }
        // For example, a Double of 0.1 becomes exactly 0.1 through valueOf rather than its long
        // binary expansion.
        entity.amount = decimal(document.get(FNAmount))
        entity.isStockTracked = document.get(FNIsStockTracked) as? Boolean
        entity.minimum = decimal(document.get(FNMinimum))
        return entity
    }

    /** Amounts changed by increments can come back as other number types than Decimal128. */
    private fun decimal(value: Any?): BigDecimal? = when (value) {
        is Decimal128 -> value.bigDecimalValue()
        is BigDecimal -> value
        is Int -> BigDecimal(value)
        is Long -> BigDecimal(value)
        is Double -> BigDecimal.valueOf(value)
        else -> null
    }

    override fun update(entity: StockEntity, upsertor: MongoDBUpsertor, data: Document) {
    }

    override fun delete(entity: StockEntity, upsertor: MongoDBUpsertor) {
    }

    //region Queries

    val allStocks: Sequence<StockEntity>
        /**
         * The JVM name keeps this getter from clashing with the getAllStocks function, which would
         * otherwise have the same signature.
         */
        @JvmName("allStocks") get() = find()

    fun getAllStocks(): Sequence<StockEntity> = allStocks

    /**
     * Queries by the binary form of the id, because ids are stored as bytes.
     */
    fun findStock(stockId: EntityId): StockEntity? = findOne(Document(FNId, stockId.toByteArray()))

    fun findStockByProductId(productId: EntityId): StockEntity? =
        findOne(Document(FNProductId, productId.toByteArray()))

    //endregion

    //region Setters

    fun setProductId(upsertor: MongoDBUpsertor, productId: EntityId) {
        upsertor.set(FNProductId, productId.toByteArray())
    }

    fun setWarehouseId(upsertor: MongoDBUpsertor, warehouseId: EntityId) {
        upsertor.set(FNWarehouseId, warehouseId.toByteArray())
    }

    fun setIsStockTracked(upsertor: MongoDBUpsertor, isStockTracked: Boolean) {
        upsertor.set(FNIsStockTracked, isStockTracked)
    }

    fun setMinimum(upsertor: MongoDBUpsertor, minimum: BigDecimal) {
        upsertor.set(FNMinimum, minimum)
    }

    fun unsetMinimum(upsertor: MongoDBUpsertor) {
        // Removes the minimum instead of storing null, which makes load return null for it.
        upsertor.unset(FNMinimum)
    }

    /** Adds a (possibly negative) difference to the stored amount. */
    fun addAmount(upsertor: MongoDBUpsertor, amount: BigDecimal) {
        // For example, a stored amount of 10 with a difference of -3 becomes 7. The amount is read
        // back through decimal, which accepts the number types an increment can leave.
        upsertor.increment(FNAmount, amount)
    }

    fun updateSource(upsertor: MongoDBUpsertor) {
        // This is the same source value that save writes.
        upsertor.set(FNSource, ANDROID_SOURCE)
    }

    //endregion
}
