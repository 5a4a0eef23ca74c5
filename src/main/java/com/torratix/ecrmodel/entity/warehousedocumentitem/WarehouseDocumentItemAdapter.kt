/*
 * Translates warehouse document item entities to and from MongoDB documents in the
 * warehouseDocumentItems collection, and builds the queries that read them back. Writes go through
 * a MongoDBUpsertor in three ways: save copies every non-null entity field, update copies raw
 * values out of a Document, and the single-field setters write one field each. Entity ids are
 * always stored as byte arrays. Reads either go through load, which turns one stored document into
 * an entity, or through findAll, which runs an aggregation and builds the entities itself.
 * Deletion only sets a removed flag, and several queries leave out items whose flag is true.
 */
package com.torratix.ecrmodel.entity.warehousedocumentitem

import android.util.Log
import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.storage.MongoDBEntityAdapter
import com.torratix.ecrmodel.storage.MongoDBUpsertor
import java.math.BigDecimal
import java.util.Date
import org.bson.BsonBinary
import org.bson.Document
import org.bson.types.Binary
import org.bson.types.Decimal128

class WarehouseDocumentItemAdapter : MongoDBEntityAdapter<WarehouseDocumentItemEntity>() {

    /**
     * These values are the stored field keys, so renaming one stops existing documents from being
     * read under the new key.
     */
    companion object {
        const val TAG = "WarehouseItemAdapter"
        const val COLLECTION = "warehouseDocumentItems"

        const val FNWarehouseDocumentId = "warehouseDocumentId"
        const val FNId = "_id"
        const val FNQuantity = "quantity"
        const val FNGrossCostPrice = "grossCostPrice"
        const val FNNetCostPrice = "netCostPrice"
        const val FNGrossSellingPrice = "grossSellingPrice"
        const val FNNetSellingPrice = "netSellingPrice"
        const val FNDiscountPercentage = "discountPercentage"
        const val FNDiscountAmount = "discountAmount"
        const val FNMarginPercentage = "marginPercentage"
        const val FNMarginAmount = "marginAmount"
        const val FNInputVatPercentageRate = "inputVatPercentageRate"
        const val FNInputVatAmount = "inputVatAmount"
        const val FNStockQuantity = "stockQuantity"
        const val FNProductId = "productId"
        const val FNProductName = "productName"
        const val FNMeasuringUnitId = "measuringUnitId"
        const val FNMeasuringUnitName = "measuringUnitName"
        const val FNProductVatPercentage = "productVatPercentage"
        const val FNProductVatAmount = "productVatAmount"
        const val FNNonVatAmount = "nonVatAmount"
        const val FNLinkedItemId = "linkedItemId"
        const val FNRemoved = "removed"
        const val FNUpdated = "updated"
        const val FNIngredients = "ingredients"
        const val FNSource = "source"
        const val FNIsTransformationSource = "isTransformationSource"
        const val FNTransformationId = "transformationId"
        const val FNIngredientProductId = "ingredientProductId"
        const val FNTransformFromProductId = "transformFromProductId"
        /**
         * This key reuses "quantity", but it is only read and written inside each ingredient
         * subdocument, so it does not clash with the item's own quantity field.
         */
        const val FNIngredientQuantity = "quantity"

        /**
         * This value is written into the source field on every save and by updateSource.
         */
        const val ANDROID_SOURCE = "android-source-warehouse-document-item-add-provider"
    }

    override val collection = COLLECTION

    /**
     * Only non-null entity fields are written, so a null field leaves the stored value as it was
     * rather than clearing it.
     */
    override fun save(upsertor: MongoDBUpsertor, entity: WarehouseDocumentItemEntity) {
        // Ids are stored as raw bytes, which is the form that load, findAll and the query methods
        // read back and match against.
        entity.warehouseDocumentId?.run { upsertor.set(FNWarehouseDocumentId, toByteArray()) }
        entity.productId?.run { upsertor.set(FNProductId, toByteArray()) }
        entity.productName?.run { upsertor.set(FNProductName, this) }
        entity.productVatPercentage?.run { upsertor.set(FNProductVatPercentage, this) }
        entity.productVatAmount?.run { upsertor.set(FNProductVatAmount, this) }
        entity.nonVatAmount?.run { upsertor.set(FNNonVatAmount, this) }
        entity.measuringUnitId?.run { upsertor.set(FNMeasuringUnitId, this) }
        entity.measuringUnitName?.run { upsertor.set(FNMeasuringUnitName, this) }
        entity.quantity?.run { upsertor.set(FNQuantity, this) }
        entity.stockQuantity?.run { upsertor.set(FNStockQuantity, this) }
        entity.netCostPrice?.run { upsertor.set(FNNetCostPrice, this) }
        entity.grossCostPrice?.run { upsertor.set(FNGrossCostPrice, this) }
        entity.netSellingPrice?.run { upsertor.set(FNNetSellingPrice, this) }
        entity.grossSellingPrice?.run { upsertor.set(FNGrossSellingPrice, this) }
        entity.discountPercentage?.run { upsertor.set(FNDiscountPercentage, this) }
        entity.discountAmount?.run { upsertor.set(FNDiscountAmount, this) }
        entity.marginPercentage?.run { upsertor.set(FNMarginPercentage, this) }
        entity.marginAmount?.run { upsertor.set(FNMarginAmount, this) }
        entity.inputVatPercentageRate?.run { upsertor.set(FNInputVatPercentageRate, this) }
        entity.inputVatAmount?.run { upsertor.set(FNInputVatAmount, this) }
        entity.linkedItemId?.run { upsertor.set(FNLinkedItemId, toByteArray()) }
        entity.updated?.run { upsertor.set(FNUpdated, this) }
        // Ingredients go through setIngredients so they are stored as a list of subdocuments, the
        // shape that load and findAll parse.
        entity.ingredients?.run { setIngredients(upsertor, this) }
        entity.transformationId?.run { upsertor.set(FNTransformationId, this) }
        entity.isTransformationSource?.run { upsertor.set(FNIsTransformationSource, this) }
        // The source field is written unconditionally, even when every other field was null.
        upsertor.set(FNSource, ANDROID_SOURCE)
    }

    /**
     * Both warehouseDocumentId and _id must be stored as Binary; if either is missing or has
     * another type, the hard cast throws. The optional productId and linkedItemId use as? and
     * become null instead.
     */
    override fun load(document: Document): WarehouseDocumentItemEntity {
        val entity = WarehouseDocumentItemEntity(warehouseDocumentId = EntityId((document[FNWarehouseDocumentId] as Binary).data))
        entity._id = EntityId((document[FNId] as Binary).data)
        entity.productId = (document[FNProductId] as? Binary)?.data?.run { EntityId(this) }
        entity.productName = document[FNProductName] as String?
        entity.productVatPercentage = (document[FNProductVatPercentage] as Decimal128?)?.bigDecimalValue() ?: BigDecimal.ZERO
        entity.productVatAmount = (document[FNProductVatAmount] as Decimal128?)?.bigDecimalValue() ?: BigDecimal.ZERO
        entity.nonVatAmount = (document[FNNonVatAmount] as Decimal128?)?.bigDecimalValue() ?: BigDecimal.ZERO
        entity.measuringUnitId = document[FNMeasuringUnitId] as String?
        entity.measuringUnitName = document[FNMeasuringUnitName] as String?
        entity.quantity = (document[FNQuantity] as? Decimal128)?.bigDecimalValue() ?: BigDecimal.ZERO
        entity.stockQuantity = (document[FNStockQuantity] as Decimal128?)?.bigDecimalValue() ?: BigDecimal.ZERO
        entity.netCostPrice = (document[FNNetCostPrice] as Decimal128?)?.bigDecimalValue() ?: BigDecimal.ZERO
        entity.grossCostPrice = (document[FNGrossCostPrice] as Decimal128?)?.bigDecimalValue() ?: BigDecimal.ZERO
        entity.netSellingPrice = (document[FNNetSellingPrice] as Decimal128?)?.bigDecimalValue() ?: BigDecimal.ZERO
        entity.grossSellingPrice = (document[FNGrossSellingPrice] as Decimal128?)?.bigDecimalValue() ?: BigDecimal.ZERO
        entity.discountPercentage = (document[FNDiscountPercentage] as Decimal128?)?.bigDecimalValue() ?: BigDecimal.ZERO
        entity.discountAmount = (document[FNDiscountAmount] as Decimal128?)?.bigDecimalValue() ?: BigDecimal.ZERO
        entity.marginPercentage = (document[FNMarginPercentage] as Decimal128?)?.bigDecimalValue() ?: BigDecimal.ZERO
        entity.marginAmount = (document[FNMarginAmount] as Decimal128?)?.bigDecimalValue() ?: BigDecimal.ZERO
        entity.inputVatPercentageRate = (document[FNInputVatPercentageRate] as Decimal128?)?.bigDecimalValue() ?: BigDecimal.ZERO
        entity.inputVatAmount = (document[FNInputVatAmount] as Decimal128?)?.bigDecimalValue() ?: BigDecimal.ZERO
        entity.linkedItemId = (document[FNLinkedItemId] as? Binary)?.data?.run { EntityId(this) }
        // Boolean and string fields stay null when absent; there is no default as there is for the
        // decimals.
        entity.isTransformationSource = document[FNIsTransformationSource] as Boolean?
        entity.transformationId = document[FNTransformationId] as String?
        entity.updated = document[FNUpdated] as Boolean?
        document[FNIngredients]?.let { doc ->
            val ingredientsMap = HashMap<EntityId, BigDecimal>()
            (doc as? List<*>)?.filterIsInstance<Document>()?.forEach {
                val id = (it[FNIngredientProductId] as? Binary)?.data?.run { EntityId(this) }
                val quantity = (it[FNIngredientQuantity] as? Decimal128)?.bigDecimalValue() ?: BigDecimal.ZERO
                id?.let {
                    ingredientsMap[it] = quantity
                }
            }
            // This only logs how many ingredients were parsed.
            Log.d(TAG, ingredientsMap.size.toString())
            entity.ingredients = if (ingredientsMap.isEmpty()) null else ingredientsMap
        }
        return entity
    }

    /**
     * Deletion is soft: the document stays in the collection with removed set to true, and the
     * entity itself is not consulted.
     */
    override fun delete(entity: WarehouseDocumentItemEntity, upsertor: MongoDBUpsertor) {
        upsertor.set(FNRemoved, true)
    }

    /**
     * Values are copied as they are, with no conversion, so the caller must supply the stored
     * form: byte ids, decimals, and ingredients as a list of subdocuments. Otherwise load and
     * findAll will not read them back as expected. Keys that are absent or null are skipped, so
     * update cannot clear a field.
     */
    override fun update(entity: WarehouseDocumentItemEntity, upsertor: MongoDBUpsertor, data: Document) {
        data[FNProductId]?.let { upsertor.set(FNProductId, it)}
        data[FNProductName]?.let { upsertor.set(FNProductName, it)}
        data[FNProductVatPercentage]?.let { upsertor.set(FNProductVatPercentage, it)}
        data[FNProductVatAmount]?.let { upsertor.set(FNProductVatAmount, it)}
        data[FNNonVatAmount]?.let { upsertor.set(FNNonVatAmount, it)}
        data[FNMeasuringUnitId]?.let { upsertor.set(FNMeasuringUnitId, it)}
        data[FNMeasuringUnitName]?.let { upsertor.set(FNMeasuringUnitName, it)}
        data[FNQuantity]?.let { upsertor.set(FNQuantity, it)}
        data[FNStockQuantity]?.let { upsertor.set(FNStockQuantity, it)}
        data[FNNetCostPrice]?.let { upsertor.set(FNNetCostPrice, it)}
        data[FNGrossCostPrice]?.let { upsertor.set(FNGrossCostPrice, it)}
        data[FNNetSellingPrice]?.let { upsertor.set(FNNetSellingPrice, it)}
        data[FNGrossSellingPrice]?.let { upsertor.set(FNGrossSellingPrice, it)}
        data[FNDiscountPercentage]?.let { upsertor.set(FNDiscountPercentage, it)}
        data[FNDiscountAmount]?.let { upsertor.set(FNDiscountAmount, it)}
        data[FNMarginPercentage]?.let { upsertor.set(FNMarginPercentage, it)}
        data[FNMarginAmount]?.let { upsertor.set(FNMarginAmount, it)}
        data[FNInputVatPercentageRate]?.let { upsertor.set(FNInputVatPercentageRate, it)}
        data[FNInputVatAmount]?.let { upsertor.set(FNInputVatAmount, it)}
        data[FNLinkedItemId]?.let { upsertor.set(FNLinkedItemId, it)}
        data[FNUpdated]?.let { upsertor.set(FNUpdated, it) }
        data[FNIngredients]?.let { upsertor.set(FNIngredients, it) }
        data[FNIsTransformationSource]?.let { upsertor.set(FNIsTransformationSource, it) }
        data[FNTransformationId]?.let { upsertor.set(FNTransformationId, it) }
        // transformFromProductId is written only here; nothing else in this adapter sets or reads
        // it.
        data[FNTransformFromProductId]?.let { upsertor.set(FNTransformFromProductId, it) }
    }

    /**
     * A null warehouseDocumentId returns an empty list without querying. Otherwise skip and limit
     * page through the item's non-removed documents.
     */
    fun findAll(warehouseDocumentId: EntityId?, skip: Int? = null, limit: Int? = null): List<WarehouseDocumentItemEntity> {
        val list = mutableListOf<WarehouseDocumentItemEntity>()

        warehouseDocumentId?.run {
            aggregateWarehouseDocumentItems(warehouseDocumentId, skip, limit).forEach {
                (it[FNId] as? Binary)?.data?.run { EntityId(this) } ?: run {
                    Log.w(TAG, "Received warehouseDocumentId is null/wrong.")
                    return@forEach
                }
                // The entity is built inline rather than through load, and the rules differ: every
                // decimal uses as?, so wrong types become zero instead of throwing, and
                // warehouseDocumentId comes from the argument rather than the stored row.
                WarehouseDocumentItemEntity(warehouseDocumentId = warehouseDocumentId).apply {
                    _id = (it[FNId] as? Binary)?.data?.run { EntityId(this) }
                    productId = (it[FNProductId] as? Binary)?.data?.run { EntityId(this) }
                    productName = it[FNProductName] as String?
                    productVatPercentage = (it[FNProductVatPercentage] as? Decimal128)?.bigDecimalValue() ?: BigDecimal.ZERO
                    productVatAmount = (it[FNProductVatAmount] as? Decimal128)?.bigDecimalValue() ?: BigDecimal.ZERO
                    nonVatAmount = (it[FNNonVatAmount] as? Decimal128)?.bigDecimalValue() ?: BigDecimal.ZERO
                    measuringUnitId = it[FNMeasuringUnitId] as String?
                    measuringUnitName = it[FNMeasuringUnitName] as String?
                    quantity = (it[FNQuantity] as? Decimal128)?.bigDecimalValue()
                    stockQuantity = (it[FNStockQuantity] as? Decimal128)?.bigDecimalValue() ?: BigDecimal.ZERO
                    netCostPrice = (it[FNNetCostPrice] as? Decimal128)?.bigDecimalValue() ?: BigDecimal.ZERO
                    grossCostPrice = (it[FNGrossCostPrice] as? Decimal128)?.bigDecimalValue() ?: BigDecimal.ZERO
                    netSellingPrice = (it[FNNetSellingPrice] as? Decimal128)?.bigDecimalValue() ?: BigDecimal.ZERO
                    grossSellingPrice = (it[FNGrossSellingPrice] as? Decimal128)?.bigDecimalValue() ?: BigDecimal.ZERO
                    discountPercentage = (it[FNDiscountPercentage] as? Decimal128)?.bigDecimalValue() ?: BigDecimal.ZERO
                    discountAmount = (it[FNDiscountAmount] as? Decimal128)?.bigDecimalValue() ?: BigDecimal.ZERO
                    marginPercentage = (it[FNMarginPercentage] as? Decimal128)?.bigDecimalValue() ?: BigDecimal.ZERO
                    marginAmount = (it[FNMarginAmount] as? Decimal128)?.bigDecimalValue() ?: BigDecimal.ZERO
                    inputVatPercentageRate = (it[FNInputVatPercentageRate] as? Decimal128)?.bigDecimalValue() ?: BigDecimal.ZERO
                    inputVatAmount = (it[FNInputVatAmount] as? Decimal128)?.bigDecimalValue() ?: BigDecimal.ZERO
                    linkedItemId = (it[FNLinkedItemId] as? Binary)?.data?.run { EntityId(this) }
                    // updated uses as?, but isTransformationSource and transformationId use plain
                    // casts, so a wrong type in those two fields throws.
                    updated = it[FNUpdated] as? Boolean
                    isTransformationSource = it[FNIsTransformationSource] as Boolean?
                    transformationId = it[FNTransformationId] as String?
                    it[FNIngredients]?.let { doc ->
                        val ingredientsMap = HashMap<EntityId, BigDecimal>()
                        (doc as? List<*>)?.filterIsInstance<Document>()?.forEach {
                            val id = (it[FNIngredientProductId] as? Binary)?.data?.run { EntityId(this) }
                            val quantity = (it[FNIngredientQuantity] as? Decimal128)?.bigDecimalValue() ?: BigDecimal.ZERO
                            id?.let {
                                ingredientsMap[it] = quantity
                            }
                        }
                        Log.d(TAG, ingredientsMap.size.toString())
                        ingredients = if (ingredientsMap.isEmpty()) null else ingredientsMap
                    }
                }.let {
                    // Entities are appended in the order the aggregation returns them.
                    list.add(it)
                }
            }
        }
        return list
    }

    /**
     * The pipeline matches the item's document id and keeps rows whose removed flag is false or
     * absent. Rows with removed set to true are excluded.
     */
    private fun aggregateWarehouseDocumentItems(warehouseDocumentId: EntityId, skip: Int? = null, limit: Int? = null): Sequence<Document> {
        val pipeline = mutableListOf(
            Document(
                "\$match", Document(FNWarehouseDocumentId, warehouseDocumentId.toByteArray())
                    .append("\$or", listOf(
                        Document(FNRemoved, false),
                        Document(FNRemoved, Document("\$exists", false))
                    ))
            )
        )
        // $skip is added before $limit. With skip 20 and limit 10, this returns the 21st through
        // 30th matches; in the other order, it would return only the first 10 minus 20, which is
        // none. No $sort stage is added, so pages follow the server's natural order.
        skip?.let {
            Log.e(TAG, "Skipping: $it")
            pipeline.add(Document("\$skip", it))
        }
        limit?.let {
            Log.e(TAG, "Limiting to: $it")
            pipeline.add(Document("\$limit", it)) }

        // aggregate is inherited from MongoDBEntityAdapter; this method only builds the stages.
        return aggregate(pipeline)
    }

    /**
     * Each setter writes exactly one field through the upsertor. Id arguments are converted to
     * bytes so they match what save writes.
     */
    fun setProductId(upsertor: MongoDBUpsertor, productId: EntityId) {
        upsertor.set(FNProductId, productId.toByteArray())
    }

    fun setProductName(upsertor: MongoDBUpsertor, productName: String) {
        upsertor.set(FNProductName, productName)
    }

    fun setProductVatPercentage(upsertor: MongoDBUpsertor, productVatPercentage: BigDecimal) {
        upsertor.set(FNProductVatPercentage, productVatPercentage)
    }

    fun setProductVatAmount(upsertor: MongoDBUpsertor, productVatAmount: BigDecimal) {
        upsertor.set(FNProductVatAmount, productVatAmount)
    }

    fun setNonVatAmount(upsertor: MongoDBUpsertor, nonVatAmount: BigDecimal) {
        upsertor.set(FNNonVatAmount, nonVatAmount)
    }

    fun setMeasuringUnitId(upsertor: MongoDBUpsertor, measuringUnitId: String) {
        upsertor.set(FNMeasuringUnitId, measuringUnitId)
    }

    fun setMeasuringUnitName(upsertor: MongoDBUpsertor, measuringUnitName: String) {
        upsertor.set(FNMeasuringUnitName, measuringUnitName)
    }

    fun setQuantity(upsertor: MongoDBUpsertor, quantity: BigDecimal) {
        upsertor.set(FNQuantity, quantity)
    }

    fun setStockQuantity(upsertor: MongoDBUpsertor, stockQuantity: BigDecimal) {
        upsertor.set(FNStockQuantity, stockQuantity)
    }

    fun setNetCostPrice(upsertor: MongoDBUpsertor, netCostPrice: BigDecimal) {
        upsertor.set(FNNetCostPrice, netCostPrice)
    }

    fun setGrossCostPrice(upsertor: MongoDBUpsertor, grossCostPrice: BigDecimal) {
        upsertor.set(FNGrossCostPrice, grossCostPrice)
    }

    fun setNetSellingPrice(upsertor: MongoDBUpsertor, netSellingPrice: BigDecimal) {
        upsertor.set(FNNetSellingPrice, netSellingPrice)
    }

    fun setGrossSellingPrice(upsertor: MongoDBUpsertor, grossSellingPrice: BigDecimal) {
        upsertor.set(FNGrossSellingPrice, grossSellingPrice)
    }

    fun setDiscountPercentage(upsertor: MongoDBUpsertor, discountPercentage: BigDecimal) {
        upsertor.set(FNDiscountPercentage, discountPercentage)
    }

    fun setDiscountAmount(upsertor: MongoDBUpsertor, discountAmount: BigDecimal) {
        upsertor.set(FNDiscountAmount, discountAmount)
    }

    fun setMarginPercentage(upsertor: MongoDBUpsertor, marginPercentage: BigDecimal) {
        upsertor.set(FNMarginPercentage, marginPercentage)
    }

    fun setMarginAmount(upsertor: MongoDBUpsertor, marginAmount: BigDecimal) {
        upsertor.set(FNMarginAmount, marginAmount)
    }

    fun setInputVatPercentageRate(upsertor: MongoDBUpsertor, inputVatPercentageRate: BigDecimal) {
        upsertor.set(FNInputVatPercentageRate, inputVatPercentageRate)
    }

    fun setInputVatAmount(upsertor: MongoDBUpsertor, inputVatAmount: BigDecimal) {
        upsertor.set(FNInputVatAmount, inputVatAmount)
    }

    /**
     * Passing true here has the same stored effect as delete, and passing false makes the item
     * match the removed filters again.
     */
    fun setRemoved(upsertor: MongoDBUpsertor, removed: Boolean) {
        upsertor.set(FNRemoved, removed)
    }

    fun setLinkedItemId(upsertor: MongoDBUpsertor, linkedItemId: EntityId) {
        upsertor.set(FNLinkedItemId, linkedItemId.toByteArray())
    }

    fun setUpdated(upsertor: MongoDBUpsertor, updated: Boolean) {
        upsertor.set(FNUpdated, updated)
    }

    /**
     * Each map entry becomes a subdocument holding a BsonBinary id and the quantity. A null map
     * writes nothing. An empty map writes an empty list, which load and findAll read back as null
     * ingredients.
     */
    fun setIngredients(upsertor: MongoDBUpsertor, ingredients: HashMap<EntityId, BigDecimal>?) {
        ingredients?.run {
            val ingList = this.entries.map {
                mapOf(FNIngredientProductId to BsonBinary(it.key.toByteArray()), FNIngredientQuantity to it.value)
            }
            upsertor.set(FNIngredients, ingList)
        }
    }

    fun setIsTransformationSource(upsertor: MongoDBUpsertor, isTransformationSource: Boolean) {
        upsertor.set(FNIsTransformationSource, isTransformationSource)
    }

    fun setTransformationId(upsertor: MongoDBUpsertor, transformationId: String) {
        upsertor.set(FNTransformationId, transformationId)
    }

    /**
     * Writes the same source value that save sets; it can be used alongside individual setters
     * that do not touch source.
     */
    fun updateSource(upsertor: MongoDBUpsertor) {
        upsertor.set(FNSource, ANDROID_SOURCE)
    }

    /**
     * _m must fall in the half-open range from inclusive to to exclusive. The removed $ne true
     * condition matches both false and missing flags. The single-element $and is equivalent to a
     * plain productId equality.
     */
    fun findAllWarehouseItemsInRangeByProductId(productId: EntityId, from: Date, to: Date): Sequence<WarehouseDocumentItemEntity> =
        find(Document().apply {
            this["\$and"] = listOf(
                Document().apply { this[FNProductId] = productId.toByteArray() })
            this["_m"] =
                Document().apply {
                    this["\$gte"] = from
                    this["\$lt"] = to
                }
            this[FNRemoved] = Document().apply {
                this["\$ne"] = true
            }
        })

    /**
     * This is the same product filter as above with no date bound; soft-deleted items are still
     * excluded.
     */
    fun findAllWarehouseItemsByProductId(productId: EntityId): Sequence<WarehouseDocumentItemEntity> =
        find(Document().apply {
            this["\$and"] = listOf(
                Document().apply { this[FNProductId] = productId.toByteArray() })
            this[FNRemoved] = Document().apply {
                this["\$ne"] = true
            }
        })

    /**
     * There is no removed filter here, so soft-deleted items are returned. isTransformationSource
     * must be exactly false, so items where that field is absent do not match.
     */
    fun findTransformWareHouseDocumentItemByTransformationId(transformationId: String): Sequence<WarehouseDocumentItemEntity> {
        return find(Document("\$and", listOf(Document(FNTransformationId, transformationId), Document(FNIsTransformationSource, false))))
    }

    /**
     * Matches on the byte form of the id and returns the item even if it is flagged as removed.
     */
    fun findWarehouseDocumentItemById(id: EntityId): WarehouseDocumentItemEntity? =
        findOne(Document(FNId, id.toByteArray()))

    /**
     * Only items whose _m is strictly before to are matched, and removed items are excluded.
     */
    fun findAllWarehouseItemsTillDateByProductId(productId: EntityId, to: Date): Sequence<WarehouseDocumentItemEntity> =
        find(Document().apply {
            this["\$and"] = listOf(
                Document().apply { this[FNProductId] = productId.toByteArray() })
            this["_m"] =
                Document().apply {
                    this["\$lt"] = to
                }
            this[FNRemoved] = Document().apply {
                this["\$ne"] = true
            }
        })

    /**
     * Items whose _m is at or after from are matched, with no upper bound, and removed items are
     * excluded.
     */
    fun findAllWarehouseItemsByProductIdFromDate(productId: EntityId, from: Date): Sequence<WarehouseDocumentItemEntity> =
        find(Document().apply {
            this["\$and"] = listOf(
                Document().apply { this[FNProductId] = productId.toByteArray() })
            this["_m"] =
                Document().apply {
                    this["\$gte"] = from
                }
            this[FNRemoved] = Document().apply {
                this["\$ne"] = true
            }
        })

    /**
     * Matches on both byte ids with no removed filter, so soft-deleted items are included.
     */
    fun findAllWarehouseItemsByDocumentIdAndProductId(documentId: EntityId, productId: EntityId): Sequence<WarehouseDocumentItemEntity>? {
        return find(Document("\$and", listOf(Document(FNWarehouseDocumentId, documentId.toByteArray()),
            Document(FNProductId, productId.toByteArray()))))
    }

    /**
     * An unfiltered find, so removed items are included.
     */
    fun findAllWarehouseItems(): Sequence<WarehouseDocumentItemEntity> =
        find()

    /**
     * Covers every product, with the same half-open _m range and removed filter as the
     * product-specific range query.
     */
    fun findAllWarehouseItemsInRange(from: Date, to: Date): Sequence<WarehouseDocumentItemEntity> =
        find(Document().apply {
            this["_m"] =
                Document().apply {
                    this["\$gte"] = from
                    this["\$lt"] = to
                }
            this[FNRemoved] = Document().apply {
                this["\$ne"] = true
            }
        })

}
