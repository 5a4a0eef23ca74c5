/*
 * Maps price change records between MongoDB documents and PriceChangeEntity objects for the
 * adapter base class. load reads each known field with a type check. save writes only the entity's
 * non-null fields plus a fixed source marker. update copies raw values from an incoming document
 * for the keys it holds. All four methods, find included, take their key names from the companion
 * constants, so those constants define the stored layout.
 */
package com.torratix.ecrmodel.entity.pricechange

import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.storage.MongoDBEntityAdapter
import com.torratix.ecrmodel.storage.MongoDBUpsertor
import java.util.Date
import org.bson.Document
import org.bson.types.Binary
import org.bson.types.Decimal128

class PriceChangeAdapter: MongoDBEntityAdapter<PriceChangeEntity>() {

    /**
     * Specify the collection name for the 'PriceChange' entity. Will be used as a
     * Mongo collection name for all of its MongoDB operations.
     */
    override val collection: String = "priceChange"

    /**
     * Builds a new entity from a stored document; a field that is absent, or whose safe cast
     * fails, stays null rather than raising an error.
     */
    override fun load(document: Document): PriceChangeEntity {
        val entity: PriceChangeEntity = PriceChangeEntity()
        var id: EntityId?

        id = (document.get(FNId) as? Binary)?.data?.let { EntityId(it) }
        entity._id = id

        // Not required fields -----------------------------------
        id = (document.get(FNProductId) as Binary?)?.let {
            EntityId(
                it.data
            )
        }
        // productId and warehouseDocumentId use a plain cast to Binary?, so a stored value of
        // another type throws ClassCastException, unlike _id, which becomes null.
        entity.productId = id

        id = (document.get(FNWarehouseDocumentId) as Binary?)?.let {
            EntityId(
                it.data
            )
        }
        entity.warehouseDocumentId = id

        // Decimal128 converts to BigDecimal with its scale kept, so a stored 12.50 loads as 12.50;
        // a NaN or infinite Decimal128 throws ArithmeticException.
        entity.oldSellingPrice = (document.get(FNOldSellingPrice) as? Decimal128)?.bigDecimalValue()
        entity.oldBuyingPrice = (document.get(FNOldBuyingPrice) as? Decimal128)?.bigDecimalValue()
        entity.newSellingPrice = (document.get(FNNewSellingPrice) as? Decimal128)?.bigDecimalValue()
        entity.newBuyingPrice = (document.get(FNNewBuyingPrice) as? Decimal128)?.bigDecimalValue()

        entity.oldSellingCurrency = document.get(FNOldSellingCurrency) as? String
        entity.oldBuyingCurrency = document.get(FNOldBuyingCurrency) as? String

        entity.newSellingCurrency = document.get(FNNewSellingCurrency) as? String
        entity.newBuyingCurrency = document.get(FNNewBuyingCurrency) as? String

        // A null here means the key was missing or not a Boolean or Date, not false or a default
        // time.
        entity.isFromOrder = document.get(FNIsFromOrder) as? Boolean
        entity.createdAt = document.get(FNCreatedAt) as? Date

        return entity
    }

    /**
     * Sends only the fields the entity has set; a null field produces no set call, and _id is
     * never passed to the upsertor here.
     */
    override fun save(upsertor: MongoDBUpsertor, entity: PriceChangeEntity) {

        // Ids go out as raw bytes from toByteArray, the Binary form that load turns back into an
        // EntityId.
        entity.productId?.run {
            upsertor.set(
                FNProductId,
                this.toByteArray()
            )
        }
        entity.warehouseDocumentId?.run {
            upsertor.set(
                FNWarehouseDocumentId,
                this.toByteArray()
            )
        }
        // Prices are handed over as BigDecimal; load expects to read them back as Decimal128.
        entity.oldSellingPrice?.run {    upsertor.set(
            FNOldSellingPrice,
            this
        ) }
        entity.oldBuyingPrice?.run {   upsertor.set(
            FNOldBuyingPrice,
            this
        ) }
        entity.newSellingPrice?.run {   upsertor.set(
            FNNewSellingPrice,
            this
        ) }
        entity.newBuyingPrice?.run {  upsertor.set(
            FNNewBuyingPrice,
            this
        ) }

        entity.oldBuyingCurrency?.run {    upsertor.set(
            FNOldBuyingCurrency,
            this
        )}
        entity.oldSellingCurrency?.run {   upsertor.set(
            FNOldSellingCurrency,
            this
        )}
        entity.newBuyingCurrency?.run {    upsertor.set(
            FNNewBuyingCurrency,
            this
        )}
        entity.newSellingCurrency?.run {   upsertor.set(
            FNNewSellingCurrency,
            this
        )}

        entity.isFromOrder?.run {   upsertor.set(
            FNIsFromOrder,
            this
        )}
        entity.createdAt?.run {  upsertor.set(
            FNCreatedAt,
            this
        ) }

        // The source marker is set on every save whatever the entity holds; update does not write
        // it.
        upsertor.set(
            FNSource,
            ANDROID_SOURCE
        )
    }

    /**
     * Applies a partial change: each key in data with a non-null value is copied unchanged, and
     * absent or null keys are skipped. The entity argument is not read, and _id and source are
     * never set.
     */
    override fun update(entity: PriceChangeEntity, upsertor: MongoDBUpsertor, data: Document) {

        // Values pass through with no type conversion, so an id is stored in whatever form data
        // holds it.
        data.get(FNProductId)?.run { upsertor.set(
            FNProductId,
            data.get(FNProductId)
        ) }

        data.get(FNWarehouseDocumentId)?.run { upsertor.set(
            FNWarehouseDocumentId,
            data.get(FNWarehouseDocumentId)
        ) }

        data.get(FNOldBuyingPrice)?.run { upsertor.set(
            FNOldBuyingPrice,
            data.get(FNOldBuyingPrice)
        ) }

        data.get(FNNewBuyingPrice)?.run {   upsertor.set(
            FNNewBuyingPrice,
            data.get(FNNewBuyingPrice)
        )}

        data.get(FNOldSellingPrice)?.run {    upsertor.set(
            FNOldSellingPrice,
            data.get(FNOldSellingPrice)
        ) }

        data.get(FNNewSellingPrice)?.run {   upsertor.set(
            FNNewSellingPrice,
            data.get(FNNewSellingPrice)
        ) }

        data.get(FNOldSellingCurrency)?.run {   upsertor.set(
            FNOldSellingCurrency,
            data.get(FNOldSellingCurrency)
        ) }

        data.get(FNOldBuyingCurrency)?.run {  upsertor.set(
            FNOldBuyingCurrency,
            data.get(FNOldBuyingCurrency)
        ) }

        data.get(FNNewSellingCurrency)?.run {  upsertor.set(
            FNNewSellingCurrency,
            data.get(FNNewSellingCurrency)
        ) }

        data.get(FNNewBuyingCurrency)?.run {  upsertor.set(
            FNNewBuyingCurrency,
            data.get(FNNewBuyingCurrency)
        ) }

        data.get(FNIsFromOrder)?.run {  upsertor.set(
            FNIsFromOrder,
            data.get(FNIsFromOrder)
        ) }

        data.get(FNCreatedAt)?.run {  upsertor.set(
            FNCreatedAt,
            data.get(FNCreatedAt)
        ) }

    }

    /**
     * Looks up one record by matching _id against the id's byte form, as written by save and read
     * by load.
     */
    fun find(priceChangeId: EntityId): PriceChangeEntity? {
        val idFilter = Document(FNId, priceChangeId.toByteArray())

        val filter: MutableList<Document> = ArrayList()
        filter.add(idFilter)

        // An $and with a single clause matches exactly the records the id filter alone would
        // match.
        return this.findOne(Document("\$and", filter))
    }

    override fun delete(entity: PriceChangeEntity, upsertor: MongoDBUpsertor) {
        TODO("Not yet implemented")
    }

    companion object {
        const val ANDROID_SOURCE = "android-source-price-change-provider"

        // Collection field names. Must be unique.
        const val FNId = "_id"
        const val FNProductId = "productId"
        const val FNWarehouseDocumentId = "warehouseDocumentId"

        const val FNOldBuyingPrice = "oldBuyingPrice"
        const val FNOldSellingPrice = "oldSellingPrice"
        const val FNNewBuyingPrice = "newBuyingPrice"
        const val FNNewSellingPrice = "newSellingPrice"

        const val FNOldBuyingCurrency = "oldBuyingCurrency"
        const val FNOldSellingCurrency = "oldSellingCurrency"
        const val FNNewBuyingCurrency = "newBuyingCurrency"
        const val FNNewSellingCurrency = "newSellingCurrency"

        const val FNIsFromOrder = "isFromOrder"
        const val FNCreatedAt = "createdAt"

        const val FNSource = "source"

        /**
         * Same string as the collection property.
         */
        const val COLLECTION = "priceChange"
    }
}
