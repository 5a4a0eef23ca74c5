/*
 * Stages item-line fields into a MongoDB upsertor and queries stored item entries for a product.
 * The setters use literal string keys that line up with ItemJournalEntryEntity properties. The two
 * finders build a filter on productId as raw bytes, type ITEM and not removed, and return the
 * inherited find's Sequence.
 */
package com.torratix.ecrmodel.entity.journalentry

import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.storage.MongoDBEntityAdapter
import com.torratix.ecrmodel.storage.MongoDBTransaction
import com.torratix.ecrmodel.storage.MongoDBUpsertor
import java.math.BigDecimal
import java.util.Date
import org.bson.BsonBinary
import org.bson.Document

class ItemJournalEntryAdapter(transaction: MongoDBTransaction?, _id: EntityId?)
    : ReceiptLineJournalEntryAdapter(transaction, _id) {

    constructor() : this(null, null)


    /**
     * Unlike the other setters, this one returns the adapter itself, so calls can be chained.
     */
    fun setBaseRate(upsertor: MongoDBUpsertor, baseRate: BigDecimal): JournalEntryAdapter {
            upsertor.set("baseRate", baseRate)
            return this
    }

    fun setPosition(upsertor: MongoDBUpsertor, position: Int?) =
            upsertor.set("position", position)

    fun setFeeName(upsertor: MongoDBUpsertor, feeName: String?) =
            upsertor.set("feeName", feeName)

    fun setFeeRate(upsertor: MongoDBUpsertor, fee: BigDecimal) =
            upsertor.set("fee", fee)

    /**
     * The id is stored as its byte array, the same encoding the finders use for productId.
     */
    fun setFeeId(upsertor: MongoDBUpsertor, feeId: EntityId) =
            upsertor.set("feeId", feeId.toByteArray())

    fun setIsFee(upsertor: MongoDBUpsertor, isFee: Boolean) =
            upsertor.set("isFee", isFee)

    fun setFeeVatCategory(upsertor: MongoDBUpsertor, feeVatCategory: String?) =
        upsertor.set("feeVatCategory", feeVatCategory)

    fun setGenericItemMeasuringUnitId(upsertor: MongoDBUpsertor, measuringUnitId: String) =
            upsertor.set("measuringUnitId", measuringUnitId)

    /**
     * A null map writes nothing.
     */
    fun setIngredients(upsertor: MongoDBUpsertor, ingredients: HashMap<EntityId, BigDecimal>?) {
        // Store object instead of the map, mongodb doesn't support persisting data structures
        // with object keys
        if(ingredients != null) {
            // A map with products A→2 and B→0.5 becomes a list of two documents, each holding its
            // id as BSON binary and its quantity; the order follows HashMap iteration.
            val ingredientList = ingredients.map {
                mapOf(
                        "ingredientProductId" to BsonBinary(it.key.toByteArray()),
                        "quantity" to it.value
                )
            }
            upsertor.set("ingredients", ingredientList)
        }
    }

    fun findAllJournalEntriesByProductId(productId: EntityId, from: Date, to: Date): Sequence<JournalEntryEntity> {
        val productIdQuery = Document(JournalEntryEntity::productId.name, productId.toByteArray())
        val typeQuery = Document(JournalEntryEntity::type.name, JournalEntryType.ITEM.value)
        val filter = Document("\$and", arrayListOf(productIdQuery, typeQuery))
        // The range is half-open: an entry closed exactly at from matches, but one closed exactly
        // at to does not.
        filter.append("closedAt", Document()
                .append("\$gte", from)
                .append("\$lt", to)
        )
        // $ne true also matches entries where removed is false, null or absent.
        filter.append("removed", Document()
                .append("\$ne", true)
        )

        return find(filter)
    }

    /**
     * Like the range query, but with no lower bound and with the closed flag also required to be
     * true.
     */
    fun findAllJournalEntriesTillDateByProductId(productId: EntityId, to: Date): Sequence<JournalEntryEntity> {
        val productIdQuery = Document(JournalEntryEntity::productId.name, productId.toByteArray())
        val typeQuery = Document(JournalEntryEntity::type.name, JournalEntryType.ITEM.value)
        val closedQuery = Document(JournalEntryAdapter.FNClosed, true)
        val filter = Document("\$and", arrayListOf(productIdQuery, typeQuery, closedQuery))
        filter.append("closedAt", Document()
                .append("\$lt", to)
        )
        filter.append("removed", Document()
                .append("\$ne", true)
        )
        return find(filter)
    }

}
