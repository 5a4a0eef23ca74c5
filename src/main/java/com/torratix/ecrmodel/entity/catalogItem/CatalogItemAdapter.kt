/*
 * Maps catalog items between entity objects and documents in the catalogItem collection, and
 * builds the queries and field updates used against it. load picks a product or group entity from
 * the stored type, falling back to whether a price is stored, then fills shared fields and subtype
 * fields, turning Double or Decimal128 numbers into BigDecimal and binary values into EntityId.
 * save and the set, unset, push and pull helpers only queue changes on a MongoDBUpsertor the
 * caller passes in. The finders mostly share one not-deleted filter and hand their query documents
 * to the inherited find and findOne. findMostSellingProducts instead runs an aggregation over the
 * journals collection and then re-reads each product by id.
 */
package com.torratix.ecrmodel.entity.catalogItem

import android.util.Log

import androidx.paging.PagedList

import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.storage.MongoDBEntityAdapter
import com.torratix.ecrmodel.storage.MongoDBManager
import com.torratix.ecrmodel.storage.MongoDBTransaction
import com.torratix.ecrmodel.storage.MongoDBUpsertor
import com.torratix.ecrmodel.transform.PagedListTransform

import java.math.BigDecimal
import java.util.ArrayList
import java.util.Date
import java.util.HashMap

import org.bson.BsonBinary
import org.bson.Document
import org.bson.types.Binary
import org.bson.types.Decimal128

/**
 * Field names below are the document keys. Ids are stored as bytes, which is what the finders
 * compare against through toByteArray().
 */
class CatalogItemAdapter : MongoDBEntityAdapter<CatalogItemEntity>() {
    /**
     * Collection name that the inherited find and findOne and getUpsertorForSpecificId work
     * against.
     */
    override val collection = COLLECTION

    companion object {
        const val COLLECTION = "catalogItem"

        /**
         * Holds the item's EntityId as binary; load throws if it is missing or not binary.
         */
        const val FNId = "_id"
        const val FNName = "name"
        const val FNCreatedAt = "createdAt"
        /**
         * Numeric type code, read through CatalogItemType.valueOf; several finders match it by the
         * literal numbers 1 and 2.
         */
        const val FNType = "type"
        /**
         * Soft-delete flag: save always writes false, and most finders treat false or a missing
         * key as not deleted.
         */
        const val FNDeleted = "deleted"
        /**
         * findDefaultGroup returns an item with this flag set to true.
         */
        const val FNIsRoot = "isRoot"
        const val FNBarcode = "barcode"
        const val FNProductCode = "productCode"
        /**
         * Stored under the key measuringUnit, not measuringUnitId.
         */
        const val FNMeasuringUnitId = "measuringUnit"
        const val FNProductClassification = "productClassification"
        /**
         * Key inside each ingredients sub-document, paired with FNIngredientQuantity.
         */
        const val FNIngredientProductId = "ingredientProductId"
        /**
         * Also a key inside ingredients sub-documents. findMostSellingProducts uses the same word
         * for the summed journal quantity, which is a separate field.
         */
        const val FNIngredientQuantity = "quantity"
        /**
         * Array of warehouse ids stored as binary; the warehouse finders match any single element.
         */
        const val FNWarehouses = "warehouses"

        const val FNPrice = "price"
        const val FNBuyingPrice = "buyingPrice"
        const val FNPriceWithFees = "priceWithFees"
        const val FNMargin = "margin"
        const val FNVatId = "vatId"
        const val FNFeeVatCategory = "feeVatCategory"
        /**
         * Tax reason key kept apart from exemptFromTaxReason: setCroatiaProduct writes
         * exemptFromTaxReason under that literal key, and findTaxExemptProductsToChangeKey finds
         * products whose reason sits only under this key.
         */
        const val FNExemptTaxReasonOld = "exemptTaxReason"
        const val FNIsVolatilePrice = "isVolatilePrice"
        const val FNIcon = "icon"
        const val FNGroupId = "groupId"
        const val FNPrinterId = "printerId"
        /**
         * Array of child ids, maintained by setChildren, addChildren, deleteChild and
         * deleteChildren; load does not read it back.
         */
        const val FNChildren = "children"
        const val FNIsProductForSale = "isProductForSale"
        const val FNWeightProductDecimalCount = "weightProductDecimalCount"
        const val FNIsCompound = "isCompound"
        const val FNIsReturnable = "isReturnable"
        const val FNIsService = "isService"
        const val FNIngredients = "ingredients"
        /**
         * Ids of compound products that use this item. addIngredientIn may push repeats, which
         * load drops.
         */
        const val FNIngredientIn = "ingredientIn"
        const val FNHexColorCode = "hexColorCode"
        const val FNLastPriceChange = "lastPriceChange"
        const val FNProductSupplierCode = "supplierCode"
        const val FNSource = "source"
        /**
         * Once this key is present, the item no longer matches findCatalogWithMissingTypes.
         */
        const val FNMissingType = "missingType"
        const val FNReturnablePackaging = "returnablePackaging"
        /**
         * save writes this for either subtype, but only addToProduct reads it back.
         */
        const val FNRootId = "rootId"

        const val FNVariationsEnabled = "variationsEnabled"
        /**
         * Array of sub-documents keyed by FNVariationTypesNames and FNVariationTypesValues; load
         * turns it into a map from name to values.
         */
        const val FNVariationTypes = "variationTypes"
        const val FNVariationTypesNames = "variationTypesNames"
        const val FNVariationTypesValues = "variationTypesValues"
        const val FNIsVariation = "isVariation"
        const val FNParentId = "parentId"
        /**
         * Array of sub-documents keyed by FNVariationValuesName and FNVariationValuesValue; load
         * turns it into a map from name to value.
         */
        const val FNVariationValues = "variationValues"
        const val FNVariationValuesName = "variationValuesName"
        const val FNVariationValuesValue = "variationValuesValue"
        const val FNVariationAvailable = "variationAvailable"
    }

    /**
     * Clears children by writing an empty list rather than unsetting the key.
     */
    fun deleteChildren(upsertor: MongoDBUpsertor) {
        upsertor.set(FNChildren, ArrayList<EntityId>())
    }

    /**
     * Like most plain setters here, it passes the value, null included, straight to upsertor.set.
     * Only setIconId turns null into an unset.
     */
    fun setBarcode(upsertor: MongoDBUpsertor, barcode: String?) {
        upsertor.set(FNBarcode, barcode)
    }

    fun setProductCode(upsertor: MongoDBUpsertor, productCode: String?) {
        upsertor.set(FNProductCode, productCode)
    }

    fun setMeasuringUnitId(upsertor: MongoDBUpsertor, measuringUnitId: String?) {
        upsertor.set(FNMeasuringUnitId, measuringUnitId)
    }

    fun setProductClassification(upsertor: MongoDBUpsertor, productClassification: String?) {
        upsertor.set(FNProductClassification, productClassification)
    }

    /**
     * Stores the raw byte array, whereas setParentId wraps its id in BsonBinary. The group finders
     * compare against the same toByteArray() form.
     */
    fun setGroupId(upsertor: MongoDBUpsertor, groupId: EntityId?) {
        upsertor.set(FNGroupId, groupId?.toByteArray())
    }

    fun setPrice(upsertor: MongoDBUpsertor, price: BigDecimal?) {
        upsertor.set(FNPrice, price)
    }

    fun setBuyingPrice(upsertor: MongoDBUpsertor, buyingPrice: BigDecimal?) {
        upsertor.set(FNBuyingPrice, buyingPrice)
    }

    fun setPriceWithFees(upsertor: MongoDBUpsertor, priceWithoutFees: BigDecimal?) {
        upsertor.set(FNPriceWithFees, priceWithoutFees)
    }

    fun setMargin(upsertor: MongoDBUpsertor, margin: BigDecimal?) {
        upsertor.set(FNMargin, margin)
    }

    /**
     * Takes a list. load also accepts a single string stored under vatId.
     */
    fun setVatIds(upsertor: MongoDBUpsertor, vatId: List<String?>?) {
        upsertor.set(FNVatId, vatId)
    }

    fun setName(upsertor: MongoDBUpsertor, name: String?) {
        upsertor.set(FNName, name)
    }
    fun setFeeVatCategory(upsertor: MongoDBUpsertor, name: String?) {
        upsertor.set(FNFeeVatCategory, name)
    }

    fun setHexColorCode(upsertor: MongoDBUpsertor, hexColorCode: String?) {
        upsertor.set(FNHexColorCode, hexColorCode)
    }

    /**
     * A null list writes an empty array, not an unset. Each id is wrapped as BsonBinary, so [A, B]
     * becomes two binary elements in the same order.
     */
    fun setWarehouses(upsertor: MongoDBUpsertor, warehouses: ArrayList<EntityId>?) {
        val warehousesBin = mutableListOf<BsonBinary>()
        warehouses?.forEach {
            warehousesBin.add(BsonBinary(it.toByteArray()))
        }
        upsertor.set(FNWarehouses, warehousesBin)
    }

    fun setPrinterId(upsertor: MongoDBUpsertor, printerId: EntityId?) {
        upsertor.set(FNPrinterId, printerId?.toByteArray())
    }

    /**
     * Null removes the icon key altogether instead of storing null.
     */
    fun setIconId(upsertor: MongoDBUpsertor, iconId: String?) {
        if (iconId == null) {
            upsertor.unset(FNIcon)
        } else {
            upsertor.set(FNIcon, iconId)
        }
    }

    fun setIsVolatilePrice(upsertor: MongoDBUpsertor, isVolatilePrice: Boolean) {
        upsertor.set(FNIsVolatilePrice, isVolatilePrice)
    }

    /**
     * load keeps this only when it is stored as an Int; any other type loads as null.
     */
    fun setWeightProductDecimalCount(upsertor: MongoDBUpsertor, weightProductDecimalCount: Int?) {
        upsertor.set(FNWeightProductDecimalCount, weightProductDecimalCount)
    }

    fun unsetPrinterId(upsertor: MongoDBUpsertor) {
        upsertor.unset(FNPrinterId)
    }

    /**
     * Accepts null. A stored null matches neither branch of the not-deleted filter (false or
     * missing), so such items drop out of those finders.
     */
    fun setDeleted(upsertor: MongoDBUpsertor,deleted: Boolean?){
        upsertor.set(FNDeleted,deleted)
    }

    fun setIsCompound(upsertor: MongoDBUpsertor, isCompound: Boolean) {
        upsertor.set(FNIsCompound, isCompound)
    }

    fun setIsProductForSale(upsertor: MongoDBUpsertor, isProductForSale: Boolean) {
        upsertor.set(FNIsProductForSale, isProductForSale)
    }

    fun setLastPriceChange(upsertor: MongoDBUpsertor, lastPriceChange: Date) {
        upsertor.set(FNLastPriceChange, lastPriceChange)
    }

    /**
     * A null map leaves ingredients untouched; save calls unsetIngredients for that case. Each
     * entry becomes a sub-document: {A to 2.5} gives [{ingredientProductId: A as binary, quantity:
     * 2.5}], in the HashMap's iteration order.
     */
    fun setIngredients(upsertor: MongoDBUpsertor, ingredients: HashMap<EntityId, BigDecimal>?) {
        if (ingredients != null) {
            val result = mutableListOf<Any?>()
            ingredients.forEach { (key, value) ->
                result.add(
                    mapOf(
                        FNIngredientProductId to BsonBinary(key.toByteArray()),
                        FNIngredientQuantity to value
                    )
                )
            }
            upsertor.set(FNIngredients, result)
        }
    }

    fun unsetIngredients(upsertor: MongoDBUpsertor) {
        upsertor.unset(FNIngredients)
    }

    /**
     * Replaces the whole array, and null writes an empty array. save calls this only for a
     * non-empty list and unsets the key otherwise.
     */
    fun setIngredientIn(upsertor: MongoDBUpsertor, compoundProductIds: ArrayList<EntityId>?) {
        val result = mutableListOf<BsonBinary>()
        compoundProductIds?.forEach {
            result.add(BsonBinary(it.toByteArray()))
        }
        upsertor.set(FNIngredientIn, result)
    }

    /**
     * Pushes each id without checking what is already stored, so repeats are possible; load
     * removes them with distinct().
     */
    fun addIngredientIn(upsertor: MongoDBUpsertor, compoundProductIds: ArrayList<EntityId>) {
        compoundProductIds.forEach {
            upsertor.push(FNIngredientIn, BsonBinary(it.toByteArray()))
        }
    }


    /**
     * Pulls each given id from ingredientIn. The entity is used only in the log message.
     */
    fun deleteIngredientIn(
        upsertor: MongoDBUpsertor,
        entity: CatalogItemEntity,
        compoundProductIds: ArrayList<EntityId>
    ) {
        Log.d("MongoDBEntityAdapter", "Deleting from entity '${entity.name}' ingredient in $compoundProductIds")
        compoundProductIds.forEach {
            upsertor.pull(FNIngredientIn, BsonBinary(it.toByteArray()))
        }
    }

    fun setReturnable(upsertor: MongoDBUpsertor, returnable: Boolean?) {
        upsertor.set(FNIsReturnable, returnable)
    }

    fun setIsService(upsertor: MongoDBUpsertor, isService: Boolean?) {
        upsertor.set(FNIsService, isService)
    }

    /**
     * Writes under literal keys. A null exemptFromTax or consumptionTaxRate leaves the stored
     * value as it is, while a null or empty reason removes exemptFromTaxReason. load reads a
     * missing exemptFromTax as false.
     */
    fun setCroatiaProduct(upsertor: MongoDBUpsertor, croatiaProduct: CroatiaProductCatalogItemEntity) {
        croatiaProduct.exemptFromTax?.let { exemptFromTax ->
            upsertor.set("exemptFromTax", exemptFromTax)
        }
        if (croatiaProduct.exemptFromTaxReason.isNullOrEmpty()) {
            upsertor.unset("exemptFromTaxReason")
        } else croatiaProduct.exemptFromTaxReason?.let { exemptFromTaxReason ->
            upsertor.set("exemptFromTaxReason", exemptFromTaxReason)
        }
        croatiaProduct.consumptionTaxRate?.let { consumptionTaxRate ->
            upsertor.set("consumptionTaxRate", consumptionTaxRate)
        }
    }

    /**
     * A null list writes an empty array; unsetReturnablePackaging removes the key instead.
     */
    fun setReturnablePackaging(upsertor: MongoDBUpsertor, returnablePackaging: ArrayList<EntityId>?) {
        val returnablePackagingBin = mutableListOf<BsonBinary>()
        returnablePackaging?.forEach {
            returnablePackagingBin.add(BsonBinary(it.toByteArray()))
        }
        upsertor.set(FNReturnablePackaging, returnablePackagingBin)
    }

    fun unsetReturnablePackaging(upsertor: MongoDBUpsertor) {
        upsertor.unset(FNReturnablePackaging)
    }

    fun setMissingType(upsertor: MongoDBUpsertor, missingType: Boolean?) {
        upsertor.set(FNMissingType, missingType)
    }

    fun setSupplierCode(upsertor: MongoDBUpsertor, supplierCode: String?) {
        upsertor.set(FNProductSupplierCode, supplierCode)
    }

    /**
     * Sets source directly, null included. save writes source only when it is non-null, or writes
     * its default when source is null or empty.
     */
    fun updateSource(upsertor: MongoDBUpsertor, source: String?) {
        upsertor.set(FNSource, source)
    }

    /**
     * Returns whatever findOne yields for documents with isRoot true. There is no type or deleted
     * filter.
     */
    fun findDefaultGroup(): CatalogItemEntity? {
        return findOne(
            Document("\$and", arrayListOf(
                Document(FNIsRoot, Document("\$exists", true)),
                Document(FNIsRoot, true),
            ))
        )
    }

    /**
     * Ranks products by quantity sold in the last 14 days. getCommonCriteriaWithJournalType joins
     * journals to their catalog items. This method then drops products that are archived, removed,
     * deleted or not for sale, groups journals by product id while summing quantity, and sorts by
     * that sum in descending order.
     */
    fun findMostSellingProducts(): PagedList<CatalogItemEntity> {
        val commonCriteria = getCommonCriteriaWithJournalType()
        val productAdditionalCriteria = mutableListOf(
            Document("product.archived", Document("\$ne", true)),
            Document("product.removed", Document("\$ne", true)),
            Document("product.deleted", Document("\$ne", true)),
            Document("product.isProductForSale", true)
        )
        // Applied after the shared stages. $ne true also passes products that lack the key.
        val matchCriteria = Document("\$match", Document("\$and", productAdditionalCriteria))

        // Only _id is used later. The $first fields give load enough to build a throwaway entity,
        // because type and price steer its choice of subtype.
        val groupCriteria = Document("_id", "\$product._id")
            .append(FNName, Document("\$first", "\$product.name"))
            .append(FNProductCode, Document("\$first", "\$product.productCode"))
            .append(FNPrice, Document("\$first", "\$product.price"))
            .append(FNPriceWithFees, Document("\$first", "\$product.priceWithFees"))
            .append(FNVatId, Document("\$first", "\$product.vatId"))
            .append(FNType, Document("\$first", "\$product.type"))
            .append("quantity", Document("\$sum", "\$quantity"))

        // Stage order: lookup, unwind, product filters, journal filters and addFields, then the
        // match, group and sort built here.
        val projectAndUnwindStages = commonCriteria + matchCriteria + Document("\$group", groupCriteria) +
            Document("\$sort", Document("quantity", -1))

        // Each grouped document goes through load, which needs _id to be binary; only the
        // resulting _id is used.
        val journals = (MongoDBManager.DB.getCollection("journals").aggregate(projectAndUnwindStages).map { load(it) }.toList())

        val dataList = mutableListOf<CatalogItemEntity>()
        // Re-reads every product so callers get complete entities and the sorted order is kept.
        // Ids that findCatalogItemById rejects (deleted, or no type) are skipped: sums A 10 and B
        // 4 give [A, B], or [A] if B is now deleted.
        journals.forEach {
            val id = it._id
            if (id != null) {
                val productEntity = CatalogItemAdapter().findCatalogItemById(id)
                if (productEntity != null)
                    dataList.add(productEntity)
            }
        }

        // An empty list passes 1 and 1, so PagedListTransform never gets zero for its size
        // arguments. Otherwise a single page holds every product.
        val pagedList = if (dataList.isEmpty()) {
            PagedListTransform( dataList, 1, 1).pagedList
        } else {
            PagedListTransform( dataList, dataList.size, dataList.size).pagedList

        }
        return pagedList
    }

    /**
     * Builds the leading pipeline stages over journals. A journal's productId must equal the
     * catalog item's _id for the lookup to join them.
     */
    private fun getCommonCriteriaWithJournalType(): List<Document> {
        val lookupCriteria = mapOf(
            "from" to "catalogItem",
            "localField" to "productId",
            "foreignField" to "_id",
            "as" to "product"
        )
        // preserveNullAndEmptyArrays keeps journals with no matching product, and the following
        // $match on product $ne null drops them, since $ne null also rejects a missing field.
        val unWindCriteria = mapOf(
            "path" to "\$product",
            "preserveNullAndEmptyArrays" to true
        )
        val currentTimeMillis = System.currentTimeMillis()
        // Fourteen days in milliseconds: 14 × 86,400,000 = 1,209,600,000. It fits an Int, and the
        // subtraction below is done in Long because currentTimeMillis is Long.
        val twoWeeksInMillis = 1209600000

        val commonCriteriaExcludeRemovedDeletedArchived = listOf(
            Document("archived", Document("\$ne", true)),
            Document("removed", Document("\$ne", true))
        )
        val additionalCriteria = mapOf(
            "removed" to Document("\$ne", true),
            "deleted" to Document("\$ne", true)
        )

        // Journals qualify when they are not archived, removed or deleted (a missing key counts as
        // not), have type 1, and have closedAt in [now − 14 days, now).
        val commonCriteria = Document()
            .append("\$and", commonCriteriaExcludeRemovedDeletedArchived)
            .append("closedAt", Document()
                .append("\$gte", Date(currentTimeMillis - twoWeeksInMillis))
                .append("\$lt", Date(currentTimeMillis)))

        // Adds removed and deleted as top-level keys beside $and; every key in one $match document
        // must hold.
        for (entry in additionalCriteria.entries) {
            commonCriteria.append(entry.key, entry.value)
        }
        commonCriteria.append("type", 1)

        return listOf(
            Document("\$lookup", lookupCriteria),
            Document("\$unwind", Document(unWindCriteria)),
            Document("\$match", Document("product", Document("\$ne", null))),
            Document(
                "\$match",
                Document("\$and", listOf(
                        Document("product.archived", Document("\$ne", true)),
                        Document("product.removed", Document("\$ne", true)),
                ))),
            Document("\$match", commonCriteria),
            Document("\$addFields", mapOf("currencyUsed" to Document("\$ifNull", listOf("\$currencyUsedCode", "\$currency"))))
        )
    }

    /**
     * Exact barcode match, products only. The $or on deleted, repeated in most finders, counts
     * false or a missing key as not deleted. The result may be empty or hold several items.
     */
    fun findExactByBarcode(barcode: String): List<CatalogItemEntity> {
        return find(
            Document(FNBarcode, barcode)
                .append(FNType, CatalogItemType.PRODUCT.value)
                .append("\$or", arrayListOf(
                    Document(FNDeleted, false),
                    Document(FNDeleted, Document("\$exists", false))
                ))
        ).toList()
    }

    /**
     * The safe cast gives null, rather than throwing, when the match loads as a product.
     */
    fun findReturnablePackagingDefaultGroup(): GroupCatalogItemEntity? {
        return findOne(
            Document("\$and", arrayListOf(
                Document(FNIsReturnable, true),
                Document(FNType, CatalogItemType.GROUP.value),
            ))
        ) as? GroupCatalogItemEntity
    }

    /**
     * Matches the literal type 1. The generic cast is not checked at runtime because of erasure,
     * so each element is whatever load built for its document.
     */
    fun findAllGroups(): Sequence<GroupCatalogItemEntity> {
        return find(
            Document("\$and", arrayListOf(
                Document("\$or", arrayListOf(
                    Document(FNDeleted, false),
                    Document(FNDeleted, Document("\$exists", false))
                )),
                Document(FNType, 1)
            ))
        ) as Sequence<GroupCatalogItemEntity>
    }

    /**
     * Returns any item in the group, product or group, as long as type is present. groupId is
     * compared as the byte array that setGroupId and save store.
     */
    fun findAllCatalogItemsByGroupId(groupId: EntityId): Sequence<CatalogItemEntity> {
        return find(
            Document("\$and", arrayListOf(
                Document("\$or", arrayListOf(
                    Document(FNDeleted, false),
                    Document(FNDeleted, Document("\$exists", false))
                )),
                Document(FNType, Document("\$exists", true)),
                Document(FNGroupId, groupId.toByteArray())
            ))
        )
    }

    /**
     * Same as findAllCatalogItemsByGroupId, but restricted to products.
     */
    fun findAllProductsByGroupId(groupId: EntityId): Sequence<CatalogItemEntity> {
        return find(
            Document("\$and", arrayListOf(
                Document("\$or", arrayListOf(
                    Document(FNDeleted, false),
                    Document(FNDeleted, Document("\$exists", false))
                )),
                Document(FNType, CatalogItemType.PRODUCT.value),
                Document(FNGroupId, groupId.toByteArray())
            ))
        )
    }

    /**
     * Items with neither type nor missingType. Writing missingType through setMissingType takes an
     * item out of later results.
     */
    fun findCatalogWithMissingTypes(): Sequence<CatalogItemEntity> {
        return find(
            Document("\$and", arrayListOf(
                Document("\$or", arrayListOf(
                    Document(FNDeleted, false),
                    Document(FNDeleted, Document("\$exists", false))
                )),
                Document(FNType, Document("\$exists", false)),
                Document(FNMissingType, Document("\$exists", false))
            ))
        )
    }

    /**
     * Literal type 2, with the same unchecked generic cast as findAllGroups.
     */
    fun findAllProducts(): Sequence<ProductCatalogItemEntity> {
        return find(
            Document("\$and", arrayListOf(
                Document("\$or", arrayListOf(
                    Document(FNDeleted, false),
                    Document(FNDeleted, Document("\$exists", false))
                )),
                Document(FNType, 2)
            ))
        ) as Sequence<ProductCatalogItemEntity>
    }

    /**
     * $in [null, ""] matches a missing, null or empty exemptFromTaxReason, while $nin [null, ""]
     * requires exemptTaxReason to exist and be non-empty. Together they find products whose reason
     * is only under the other key.
     */
    fun findTaxExemptProductsToChangeKey(): Sequence<ProductCatalogItemEntity> {
        return find(
            Document("\$and", arrayListOf(
                Document("\$or", arrayListOf(
                    Document(FNDeleted, false),
                    Document(FNDeleted, Document("\$exists", false))
                )),
                Document(FNType, 2),
                Document("\$and", arrayListOf(
                    Document("exemptFromTaxReason", Document("\$in", listOf(null, ""))),
                    Document(FNExemptTaxReasonOld, Document("\$nin", listOf(null, "")))
                ))
            ))
        ) as Sequence<ProductCatalogItemEntity>
    }


    /**
     * A false or missing isReturnable counts as not returnable; a stored null matches neither
     * branch.
     */
    fun findAllNotReturnableProduct(): Sequence<ProductCatalogItemEntity> {
        return find(
            Document("\$and", arrayListOf(
                Document("\$or", arrayListOf(
                    Document(FNDeleted, false),
                    Document(FNDeleted, Document("\$exists", false))
                )),
                Document("\$or", arrayListOf(
                    Document(FNIsReturnable, false),
                    Document(FNIsReturnable, Document("\$exists", false))
                )),
                Document(FNType, 2)
            ))
        ) as Sequence<ProductCatalogItemEntity>
    }

    /**
     * Variations of one parent: isVariation true and parentId equal to the parent's bytes, as
     * written by setParentId.
     */
    fun findAllProductVariations(parentProductId: EntityId): Sequence<ProductCatalogItemEntity> {
        return find(
            Document("\$and", arrayListOf(
                Document("\$or", arrayListOf(
                    Document(FNDeleted, false),
                    Document(FNDeleted, Document("\$exists", false))
                )),
                Document(FNType, 2),
                Document(FNIsVariation, true),
                Document(FNParentId, parentProductId.toByteArray())
            ))
        ) as Sequence<ProductCatalogItemEntity>
    }

    /**
     * No deleted filter, so soft-deleted products are included.
     */
    fun findAllProductsIncludingDeleted(): Sequence<ProductCatalogItemEntity> {
        return find(Document(FNType, 2)) as Sequence<ProductCatalogItemEntity>
    }

    /**
     * Products that are neither compound nor service; for each flag, false or missing counts as
     * not set.
     */
    fun findWarehouseUsableProducts(): Sequence<ProductCatalogItemEntity> {
        return find(
            Document("\$and", arrayListOf(
                Document("\$or", arrayListOf(
                    Document(FNDeleted, false),
                    Document(FNDeleted, Document("\$exists", false))
                )),
                Document("\$or", arrayListOf(
                    Document(FNIsCompound, false),
                    Document(FNIsCompound, Document("\$exists", false))
                )),
                Document("\$or", arrayListOf(
                    Document(FNIsService, false),
                    Document(FNIsService, Document("\$exists", false))
                )),
                Document(FNType, 2)
            ))
        ) as Sequence<ProductCatalogItemEntity>
    }

    /**
     * First not-deleted product whose measuringUnit equals the given id.
     */
    fun findOneByMeasuringUnitId(measuringUnitId: String): ProductCatalogItemEntity? {
        return findOne(
            Document("\$and", arrayListOf(
                Document("\$or", arrayListOf(
                    Document(FNDeleted, false),
                    Document(FNDeleted, Document("\$exists", false))
                )),
                Document(FNType, CatalogItemType.PRODUCT.value),
                Document(FNMeasuringUnitId, measuringUnitId)
            ))
        ) as ProductCatalogItemEntity?
    }

    /**
     * Equality against an array field matches when any element equals the bytes, so this finds a
     * product that lists the warehouse.
     */
    fun findOneByWarehouseId(warehouseId: EntityId): ProductCatalogItemEntity? {
        return findOne(
            Document("\$and", arrayListOf(
                Document("\$or", arrayListOf(
                    Document(FNDeleted, false),
                    Document(FNDeleted, Document("\$exists", false))
                )),
                Document(FNType, CatalogItemType.PRODUCT.value),
                Document(FNWarehouses, warehouseId.toByteArray())
            ))
        ) as? ProductCatalogItemEntity
    }

    /**
     * Group lookup by id that skips deleted items.
     */
    fun findGroupById(groupId: EntityId): GroupCatalogItemEntity? {
        return findOne(
            Document("\$and", arrayListOf(
                Document("\$or", arrayListOf(
                    Document(FNDeleted, false),
                    Document(FNDeleted, Document("\$exists", false))
                )),
                Document(FNType, CatalogItemType.GROUP.value),
                Document(FNId, groupId.toByteArray())
            ))
        ) as GroupCatalogItemEntity?
    }

    /**
     * Returns null for deleted items and for documents without a type; findMostSellingProducts
     * relies on this to skip them.
     */
    fun findCatalogItemById(catalogItemId: EntityId): CatalogItemEntity? {
        return findOne(
            Document("\$and", arrayListOf(
                Document("\$or", arrayListOf(
                    Document(FNDeleted, false),
                    Document(FNDeleted, Document("\$exists", false))
                )),
                Document(FNId, catalogItemId.toByteArray()),
                Document(FNType, Document("\$exists", true))
            ))
        )
    }

    /**
     * Every item with the group type, deleted ones included.
     */
    fun findGroups(): Sequence<CatalogItemEntity> {
        return find(Document(FNType, CatalogItemType.GROUP.value))
    }

    /**
     * $elemMatch with $eq matches any element equal to the id. There is no type or deleted filter,
     * so deleted items and groups can appear.
     */
    fun findAllByWarehouseId(warehouseId: EntityId): Sequence<CatalogItemEntity> {
        return find(Document(FNWarehouses, Document("\$elemMatch", Document("\$eq", warehouseId.toByteArray()))))
    }

    /**
     * Merges the entity's current children with the new ones into a LinkedHashSet, so repeats
     * collapse and old ids come before new ones: [A, B] plus [B, C] writes [A, B, C]. The result
     * is only as current as entity.children.
     */
    fun setChildren(upsertor: MongoDBUpsertor, entity: CatalogItemEntity, children: ArrayList<EntityId>) {
        Log.d("MongoDBEntityAdapter", "Attaching to entity '${entity.name}' children $children")
        val childrenBin = mutableSetOf<BsonBinary>()
        entity.children?.forEach { entityId: EntityId ->
            childrenBin.add(BsonBinary(entityId.toByteArray()))
        }
        children.forEach { entityId: EntityId ->
            childrenBin.add(BsonBinary(entityId.toByteArray()))
        }
        upsertor.set(FNChildren, childrenBin)
    }

    /**
     * Pushes each id onto the stored array without merging or removing repeats, unlike
     * setChildren.
     */
    fun addChildren(upsertor: MongoDBUpsertor, entity: CatalogItemEntity, children: ArrayList<EntityId>) {
        Log.d("MongoDBEntityAdapter", "Updating to entity '${entity.name}' children $children")
        children.forEach {
            upsertor.push(FNChildren, BsonBinary(it.toByteArray()))
        }
    }

    /**
     * Rebuilds the array from the in-memory entity.children minus childId and overwrites the
     * stored array. When entity.children is null, null is passed to set.
     */
    fun deleteChild(upsertor: MongoDBUpsertor, entity: CatalogItemEntity, childId: EntityId) {
        val newChildBinList = entity.children?.filter { it != childId }?.map {
            BsonBinary(it.toByteArray())
        }
        upsertor.set(FNChildren, newChildBinList)
    }

    fun setVariationsEnabled(upsertor: MongoDBUpsertor, variationsEnabled: Boolean?) {
        upsertor.set(FNVariationsEnabled, variationsEnabled)
    }

    /**
     * Clears the key, then pushes one sub-document per entry. An empty map is pushed as one empty
     * element, which load skips, so it reads back as an empty map.
     */
    fun setVariationTypes(upsertor: MongoDBUpsertor, variationTypes: HashMap<String, ArrayList<String>>) {
        upsertor.unset(FNVariationTypes)
        if (variationTypes.isEmpty())
            upsertor.push(FNVariationTypes, variationTypes)
        else
            for ((key, value) in variationTypes) {
                val variationTypesValues = mutableListOf<String>()
                value.forEach {
                    variationTypesValues.add(it)
                }
                val variationType = mapOf(
                    FNVariationTypesNames to key,
                    FNVariationTypesValues to variationTypesValues
                )
                upsertor.push(FNVariationTypes, variationType)
            }
    }

    /**
     * The positional $ in the path targets the variationTypes element matched by the update's
     * filter. The upsertor's filter must therefore match one element of that array.
     */
    fun addNewVariationTypeValue(upsertor: MongoDBUpsertor, variationTypeValue: String){
        upsertor.push("$FNVariationTypes.\$.$FNVariationTypesValues", variationTypeValue)
    }

    /**
     * Appends a whole type without checking for an existing name. When names repeat, load keeps
     * the later one.
     */
    fun addNewVariationType(upsertor: MongoDBUpsertor, variationTypeName: String, variationTypeValues: ArrayList<String>){
        val newVariationType = mapOf(
            FNVariationTypesNames to variationTypeName,
            FNVariationTypesValues to variationTypeValues)
        upsertor.push(FNVariationTypes, newVariationType)
    }

    /**
     * Stores the map as one document keyed by type name, not as the array of sub-documents that
     * setVariationTypes writes; load reads only the array form.
     */
    fun setNewVariationType(upsertor: MongoDBUpsertor, variationTypeValues: HashMap<String, ArrayList<String>>){
        upsertor.set(FNVariationTypes, variationTypeValues)
    }

    /**
     * Needs the same positional match as addNewVariationTypeValue, and pulls every equal value
     * from the matched element.
     */
    fun removeVariationTypeValue(upsertor: MongoDBUpsertor, variationTypeValue: String) {
        upsertor.pull("$FNVariationTypes.\$.$FNVariationTypesValues", variationTypeValue)
    }

    /**
     * $pull with a condition removes every element whose variationTypesNames equals the name,
     * whatever its values.
     */
    fun removeVariationType(upsertor: MongoDBUpsertor, variationTypeName: String) {
        upsertor.pull(FNVariationTypes, mapOf(FNVariationTypesNames to variationTypeName))
    }

    fun setIsVariation(upsertor: MongoDBUpsertor, isVariation: Boolean) {
        upsertor.set(FNIsVariation, isVariation)
    }

    /**
     * save calls this only when variationParentId is set.
     */
    fun setParentId(upsertor: MongoDBUpsertor, parentId: EntityId) {
        upsertor.set(FNParentId, BsonBinary(parentId.toByteArray()))
    }

    /**
     * Clears the key, then pushes one name/value sub-document per entry; an empty map leaves only
     * the unset.
     */
    fun setVariationValues(upsertor: MongoDBUpsertor, variationValues: HashMap<String, String>) {
        upsertor.unset(FNVariationValues)
        for ((key, value) in variationValues) {
            val newVariationValue = mapOf(
                FNVariationValuesName to key,
                FNVariationValuesValue to value
            )
            upsertor.push(FNVariationValues, newVariationValue)
        }
    }

    fun setVariationAvailable(upsertor: MongoDBUpsertor, variationAvailable: Boolean) {
        upsertor.set(FNVariationAvailable, variationAvailable)
    }

    /**
     * Picks the subtype first, then fills shared fields. A document without a known type but with
     * price 3 becomes a product; the same document without a price becomes a group.
     */
    override fun load(document: Document): CatalogItemEntity {
        // Throws if type is stored as anything other than an Int.
        val type = CatalogItemType.valueOf(document.get(FNType) as Int?)

        var entity: CatalogItemEntity = when (type) {
            CatalogItemType.PRODUCT -> addToProduct(document)
            CatalogItemType.GROUP -> addToGroup(document)
            else -> {
                // Type unknown: treat items with a stored price as products
                val hasPrice = document.get(FNPrice) != null
                Log.d("MongoDBEntityAdapter", "hasPrice  $hasPrice")
                if (hasPrice) {
                    addToProduct(document)
                } else {
                    addToGroup(document)
                }
            }
        }

        // Each of these casts throws if the stored value has another type.
        document.get(FNMissingType)?.let { entity.missingType = it as Boolean }

        document.get(FNSource)?.let { entity.source = it as String }

        // A missing or non-binary groupId gives null.
        entity.groupId = (document.get(FNGroupId) as? Binary)?.data?.let { EntityId(it) }

        // Required field: throws when _id is missing or not binary.
        entity._id = EntityId((document.get(FNId) as Binary).data)

        entity.name = document.get(FNName) as String?
        entity.createdAt = document.get(FNCreatedAt) as Date?
        entity.deleted = document.get(FNDeleted) as Boolean?
        entity.isRoot = document.get(FNIsRoot) as Boolean?

        entity.printerId = (document.get(FNPrinterId) as? Binary)?.data?.let { EntityId(it) }
        // Read again inside addToProduct for products.
        entity.isReturnable = document.get(FNIsReturnable) as? Boolean

        return entity
    }

    /**
     * Beyond the shared fields, groups carry only hexColorCode.
     */
    private fun addToGroup(document: Document): GroupCatalogItemEntity {
        val entity = GroupCatalogItemEntity()
        entity.hexColorCode = document.get(FNHexColorCode) as String?
        return entity
    }

    private fun addToProduct(document: Document): ProductCatalogItemEntity {
        val entity = ProductCatalogItemEntity()

        // Double prices go through toString, so 0.1 becomes BigDecimal 0.1 rather than
        // 0.1000000000000000055511151231257827. Decimal128 converts exactly, a missing key gives
        // null, and any other stored type throws on the Decimal128 cast.
        entity.price = if (document.get(FNPrice) is Double) {
            (document.get(FNPrice) as? Double)?.let { BigDecimal(it.toString()) }
        } else {
            (document.get(FNPrice) as Decimal128?)?.bigDecimalValue()
        }

        // Same Double or Decimal128 rule as price.
        entity.buyingPrice = if (document.get(FNBuyingPrice) is Double) {
            (document.get(FNBuyingPrice) as? Double)?.let { BigDecimal(it.toString()) }
        } else {
            (document.get(FNBuyingPrice) as Decimal128?)?.bigDecimalValue()
        }

        // Same Double or Decimal128 rule as price.
        entity.priceWithFees = if (document.get(FNPriceWithFees) is Double) {
            (document.get(FNPriceWithFees) as? Double)?.let { BigDecimal(it.toString()) }
        } else {
            (document.get(FNPriceWithFees) as Decimal128?)?.bigDecimalValue()
        }

        // Same Double or Decimal128 rule as price.
        entity.margin = if (document.get(FNMargin) is Double) {
            (document.get(FNMargin) as? Double)?.let { BigDecimal(it.toString()) }
        } else {
            (document.get(FNMargin) as Decimal128?)?.bigDecimalValue()
        }

        (document.get(FNVatId))?.let {
            // A list keeps only its strings, and a single string becomes a one-element list: "A"
            // gives [A], and ["A", 3] gives [A]. Other types give an empty list, and a missing key
            // leaves vatIds untouched.
            val vatIds = ArrayList<String>()
            when (it) {
                is List<*> -> it.filterIsInstance<String>().forEach { vatIds.add(it) }
                is String -> vatIds.add(it)
            }
            entity.vatIds = ArrayList(vatIds)
        }

        entity.barcode = document.get(FNBarcode) as String?
        entity.productCode = document.get(FNProductCode) as String?
        entity.measuringUnitId = document.get(FNMeasuringUnitId) as String?

        entity.productClassification = document.get(FNProductClassification) as String?

        entity.isVolatilePrice = document.get(FNIsVolatilePrice) as? Boolean ?: false
        // Only an Int is kept; any other type loads as null.
        entity.weightProductDecimalCount = document.get(FNWeightProductDecimalCount) as? Int
        entity.iconId = document.get(FNIcon) as? String

        entity.isProductForSale = document.get(FNIsProductForSale) as? Boolean

        entity.lastPriceChangeDate = document.get(FNLastPriceChange) as? Date

        // A non-list value throws on the List cast; non-binary elements are skipped.
        document.get(FNWarehouses)?.let { warehouseList ->
            val warehouses = arrayListOf<EntityId>()
            (warehouseList as List<*>).filterIsInstance<Binary>().forEach { value ->
                warehouses.add(EntityId(value.data))
            }
            entity.warehouses = warehouses
        }

        // A missing or non-Boolean flag loads as false.
        entity.isCompound = document.get(FNIsCompound) as? Boolean ?: false
        entity.isService = document.get(FNIsService) as? Boolean ?: false

        document.get(FNIngredients)?.let { ingredientsMongo ->
            val result = HashMap<EntityId, BigDecimal>()
            (ingredientsMongo as? List<*>)?.filterIsInstance<Document>()?.forEach {
                // Elements without a binary product id are dropped. A missing or non-numeric
                // quantity becomes zero, and a repeated id keeps the last quantity.
                val entityId = (it[FNIngredientProductId] as? Binary)?.data?.let { EntityId(it) }

                val quantity: BigDecimal = if (it[FNIngredientQuantity] is Double) {
                    (it[FNIngredientQuantity] as? Double)?.let { BigDecimal(it.toString()) }
                        ?: BigDecimal.ZERO
                } else {
                    (it[FNIngredientQuantity] as? Decimal128)?.bigDecimalValue() ?: BigDecimal.ZERO
                }
                entityId?.let { result.put(it, quantity) }
            }
            Log.d("MongoDBEntityAdapter", result.size.toString())
            // An empty result, including a list with no valid entries, loads as null instead of an
            // empty map.
            entity.ingredients = if (result.isEmpty()) null else result
        }

        document.get(FNIngredientIn)?.let { ingredientInMongo ->
            val result = arrayListOf<EntityId>()
            (ingredientInMongo as List<*>).filterIsInstance<Binary>().forEach {
                result.add(EntityId(it.data))
            }
            val newList = ArrayList<EntityId>()
            // distinct() drops ids repeated by addIngredientIn, keeping first-seen order as judged
            // by EntityId equality.
            newList.addAll(result.distinct())
            entity.ingredientIn = newList
        }

        (document.get(FNReturnablePackaging) as? List<*>)?.let {
            // Read only when the value is a list; non-binary elements are skipped.
            val returnablePackaging: ArrayList<EntityId>  = arrayListOf()
            it.filterIsInstance<Binary>().forEach { bin -> returnablePackaging.add(EntityId(bin.data)) }
            entity.returnablePackaging = returnablePackaging
        }

        entity.variationsEnabled = document.get(FNVariationsEnabled) as? Boolean
        (document.get(FNVariationTypes))?.let { variationTypes ->
            val result = HashMap<String, ArrayList<String>>()
            (variationTypes as? List<*>)?.filterIsInstance<Document>()?.forEach {
                if (it[FNVariationTypesNames] != null && it[FNVariationTypesValues] != null) {
                    val typeName = it[FNVariationTypesNames] as? String
                    // The values field must be an ArrayList or this cast throws; non-string values
                    // are dropped, and a non-String name skips the element.
                    val typesValues = it[FNVariationTypesValues] as ArrayList<*>
                    val typesValuesT = ArrayList(typesValues.filterIsInstance<String>())
                    if (typeName != null) result[typeName] = typesValuesT
                }
            }
            // Any list value, even one with no valid elements, yields a map rather than null.
            entity.variationTypes = result
        }

        entity.isVariation = document.get(FNIsVariation) as? Boolean ?: false
        (document.get(FNParentId) as? Binary)?.data?.let { it2 -> entity.variationParentId = EntityId(it2) }

        document.get(FNVariationValues)?.let { variationValues ->
            val result = HashMap<String, String>()
            (variationValues as? List<*>)?.filterIsInstance<Document>()?.forEach {
                val valueName = it[FNVariationValuesName] as? String
                val value = it[FNVariationValuesValue] as? String
                // Only pairs whose name and value are both strings are kept.
                if (valueName != null && value != null) {
                    result[valueName] = value
                }
            }
            entity.variationValues = result
        }
        entity.variationAvailable = document.get(FNVariationAvailable) as? Boolean ?: false

        // A missing exemptFromTax reads as false. consumptionTaxRate is read only as Decimal128,
        // so a Double stored there loads as null.
        val exemptFromTax = document["exemptFromTax"]  as? Boolean ?: false
        // Throws if the reason is stored as a non-string.
        val exemptFromTaxReason = document.get("exemptFromTaxReason") as String?
        val consumptionTaxRate = (document["consumptionTaxRate"] as? Decimal128)?.bigDecimalValue()
        // Every loaded product gets a croatiaProduct, even when none of the three keys exist.
        entity.croatiaProduct = CroatiaProductCatalogItemEntity(exemptFromTax, exemptFromTaxReason, consumptionTaxRate)

        entity.isReturnable = document.get(FNIsReturnable) as? Boolean
        entity.supplierCode = document.get(FNProductSupplierCode) as? String
        (document[FNRootId] as? Binary)?.data?.let { entity.rootId = EntityId(it) }

        entity.feeVatCategory = document.get(FNFeeVatCategory) as? String
        entity.exemptTaxReasonOld = document.get(FNExemptTaxReasonOld) as? String

        Log.d("DEBUG", "Loaded from DB: ProductClassification=${document[FNProductClassification]}")

        return entity
    }



    /**
     * Writes most properties only when non-null, so a null in the entity leaves the stored value
     * unchanged.
     */
    override fun save(upsertor: MongoDBUpsertor, entity: CatalogItemEntity) {
        entity.source?.let {
            upsertor.set(FNSource, it)
        }
        entity.name?.let { upsertor.set(FNName, it) }
        entity.createdAt?.let { upsertor.set(FNCreatedAt, it) }
        entity.type?.let { upsertor.set(FNType, it.value) }
        entity.isRoot?.let { upsertor.set(FNIsRoot, it) }
        entity.printerId?.let { setPrinterId(upsertor, it) }
        // Saving always marks the item as not deleted.
        upsertor.set(FNDeleted, false)
        entity.isReturnable?.let { upsertor.set(FNIsReturnable, it) }

        entity.groupId?.let { upsertor.set(FNGroupId, it.toByteArray()) }

        entity.missingType?.let { upsertor.set(FNMissingType, it) }

        // A null type throws here, after the set calls above have already been made on the
        // upsertor.
        entity.type?.value ?: throw RuntimeException("Undefined type of the CatalogItemEntity")
        entity.rootId?.let { upsertor.set(FNRootId, it.toByteArray()) }
        // The subtype decides the remaining fields; any other subtype throws.
        when (entity) {
            is ProductCatalogItemEntity -> {
                val productEntity: ProductCatalogItemEntity = entity
                productEntity.price?.let { upsertor.set(FNPrice, it) }
                productEntity.buyingPrice?.let { upsertor.set(FNBuyingPrice, it) }
                productEntity.priceWithFees?.let { upsertor.set(FNPriceWithFees, it) }
                productEntity.margin?.let { upsertor.set(FNMargin, it) }
                productEntity.vatIds?.let { upsertor.set(FNVatId, it) }

                productEntity.barcode?.let { upsertor.set(FNBarcode, it) }
                productEntity.productCode?.let { upsertor.set(FNProductCode, it) }
                productEntity.measuringUnitId?.let { upsertor.set(FNMeasuringUnitId, it) }
                productEntity.productClassification?.let { upsertor.set(FNProductClassification, it) }
                productEntity.warehouses?.let { setWarehouses(upsertor, it) }
                productEntity.iconId?.let { setIconId(upsertor,it) }
                // Always written, including false.
                upsertor.set(FNIsVolatilePrice, productEntity.isVolatilePrice)
                productEntity.weightProductDecimalCount?.let { upsertor.set(FNWeightProductDecimalCount, it) }

                setIsCompound(upsertor, productEntity.isCompound)
                // Ingredients are kept only for compound products with at least one entry;
                // otherwise the key is removed, so turning isCompound off drops them.
                if (productEntity.isCompound && !productEntity.ingredients.isNullOrEmpty())
                    productEntity.ingredients?.let { setIngredients(upsertor, it) }
                else unsetIngredients(upsertor)
                // A null or empty ingredientIn removes the key instead of writing an empty array.
                if(productEntity.ingredientIn.isNullOrEmpty()) upsertor.unset(FNIngredientIn) else productEntity.ingredientIn?.let { setIngredientIn(upsertor, it) }

                productEntity.returnablePackaging?.let { setReturnablePackaging(upsertor, it) }

                // Written even when null.
                upsertor.set(FNIsProductForSale, productEntity.isProductForSale)

                productEntity.variationsEnabled?.let { setVariationsEnabled(upsertor, it) }
                // Goes through setVariationTypes, which unsets and then pushes each entry.
                productEntity.variationTypes?.let { setVariationTypes(upsertor, it) }
                productEntity.isVariation?.let { setIsVariation(upsertor, it) }
                productEntity.variationParentId?.let { setParentId(upsertor, it) }
                productEntity.variationValues?.let { setVariationValues(upsertor, it) }
                productEntity.variationAvailable?.let { setVariationAvailable(upsertor, it) }

                productEntity.lastPriceChangeDate?.let { upsertor.set(FNLastPriceChange, it) }
                productEntity.isService?.let { setIsService(upsertor,it) }

                productEntity.croatiaProduct?.let { setCroatiaProduct(upsertor, it) }

                productEntity.supplierCode?.let { setSupplierCode(upsertor, it) }

                productEntity.feeVatCategory?.let { upsertor.set(FNFeeVatCategory, it) }

                // A null or empty source gets a default for this subtype; a non-empty source was
                // already written at the top.
                if (entity.source.isNullOrEmpty()) {
                        upsertor.set(FNSource, "android-product-product provider")
                }
            }
            is GroupCatalogItemEntity -> {
                val itemEntity = entity
                itemEntity.hexColorCode?.let { upsertor.set(FNHexColorCode, it) }
                if (entity.source.isNullOrEmpty()) {
                    upsertor.set(FNSource,"android-group-product group provider")
                }
            }
            else -> throw RuntimeException("Unsupported CatalogItem subtype")
        }
    }

    /**
     * Builds an upsertor on this collection. docId, version and specificId go to the
     * MongoDBUpsertor constructor unchanged, each defaulting to null.
     */
    fun getUpsertorForSpecificId(
        transaction: MongoDBTransaction,
        docId: Any? = null,
        version: Int? = null,
        specificId: Document? = null
    ): MongoDBUpsertor {
        return MongoDBUpsertor(transaction, collection, docId, version, specificId)
    }

    override fun delete(entity: CatalogItemEntity, upsertor: MongoDBUpsertor) {
    }

    override fun update(entity: CatalogItemEntity, upsertor: MongoDBUpsertor, data: Document) {
    }
}
