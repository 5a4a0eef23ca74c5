/*
 * Runs product queries and product writes for the catalog, using CatalogItemAdapter for reads and
 * model.catalogSyncService transactions for writes. Most reads are posted to the provider's own
 * background HandlerThread, and a few go to model.handler. The result is then posted back to the
 * looper of the thread that made the call, or to the main looper when that thread has none. Write
 * methods first check the current user's permission and report a ProductError through completion
 * straight away. Otherwise they build a transaction object on the background thread, passing it
 * the caller's looper and the completion. getProductById, findOneByIngredientId and
 * findProductsByReturnablePackagingId are synchronous instead and query on the calling thread.
 */
package com.torratix.ecrmodel.entity.product

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper

import com.torratix.ecrmodel.ECRError
import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.Provider
import com.torratix.ecrmodel.R
import com.torratix.ecrmodel.config.entities.MeasuringUnit
import com.torratix.ecrmodel.entity.catalogItem.CatalogItemAdapter
import com.torratix.ecrmodel.entity.catalogItem.CatalogItemEntity
import com.torratix.ecrmodel.entity.catalogItem.CatalogItemType
import com.torratix.ecrmodel.entity.catalogItem.CroatiaProductCatalogItemEntity
import com.torratix.ecrmodel.entity.catalogItem.GroupCatalogItemEntity
import com.torratix.ecrmodel.entity.catalogItem.ProductCatalogItemEntity
import com.torratix.ecrmodel.storage.MongoDBTransaction
import com.torratix.ecrmodel.storage.MongoDBUpsertor
import com.torratix.ecrmodel.user.AppPermission
import com.torratix.ecrmodel.user.ProductError

import java.math.BigDecimal
import java.util.Date

import kotlin.jvm.internal.Ref

import org.bson.BsonBinary
import org.bson.Document

class ProductProvider(model: Model) : Provider(model) {

    /**
     * One background thread shared by every call that posts to it, so queued reads and transaction
     * hand-offs run one at a time in the order they were posted.
     */
    private val handlerThread : HandlerThread = HandlerThread("PRODUCT_PROVIDER_HANDLER_THREAD")

    /**
     * The thread must be started before handlerThread.looper is read, because the looper only
     * exists once the thread runs; starting it here makes it usable by every method after
     * construction.
     */
    init {
        handlerThread.start()
    }

    companion object {
        const val TAG = "ProductProvider"

        /**
         * Name limit checked by add and bulkAddProducts; a 255-character name passes and a
         * 256-character one is rejected.
         */
        const val PRODUCT_MAX_LENGTH = 255
        const val PRODUCT_CODE_MAX_LENGTH = 40
        const val BARCODE_MAX_LENGTH = 40
        const val WEIGHT_DECIMAL_0 = 0
        const val WEIGHT_DECIMAL_1 = 1
        const val WEIGHT_DECIMAL_2 = 2
        const val WEIGHT_DECIMAL_3 = 3
        const val WEIGHT_DECIMAL_4 = 4
        const val WEIGHT_DECIMAL_BLANK = 99
    }

    /**
     * Runs the adapter query on handlerThread and delivers the result on the caller's looper; a
     * null filter, sort, skip or limit is passed to the adapter as null. The adapter result is
     * cast to a product sequence, and findByBarcode, findByProductCode and
     * findIngredientsWithExcludedProductIds each put a type condition into the filter.
     */
    fun find(filter: Document? = null, sort: Document? = null, skip: Int? = null, limit: Int? = null, completion: ((Sequence<ProductCatalogItemEntity>) -> Unit)) {
        // A thread without a looper, such as a plain worker thread, cannot receive a post, so its
        // results go to the main looper instead.
        val originThread = Looper.myLooper() ?: Looper.getMainLooper()
        val handler = Handler(handlerThread.looper)
        handler.post {
            val res = CatalogItemAdapter().find(filter, sort, skip, limit) as Sequence<ProductCatalogItemEntity>
            Handler(originThread).post {
                completion(res)
            }
        }
    }

    /**
     * Sorting with GetAllByNameComparator happens on the background thread, and only the
     * conversion to a List happens on the caller's looper before completion.
     */
    fun getAll(completion: ((List<ProductCatalogItemEntity>) -> Unit)) {
        val originThread = Looper.myLooper() ?: Looper.getMainLooper()
        val handler = Handler(handlerThread.looper)
        handler.post {
            val res = CatalogItemAdapter().findAllProducts()
            val adapterResult = res.sortedWith(GetAllByNameComparator())
            Handler(originThread).post {
                val list = (adapterResult).toList()
                completion(list)
            }
        }
    }

    /**
     * Same flow as getAll, but the query is findAllNotReturnableProduct and the result is ordered
     * with GetAllNotReturnableByNameComparator.
     */
    fun getAllNotReturnableProduct(completion: ((List<ProductCatalogItemEntity>) -> Unit)) {
        val originThread = Looper.myLooper() ?: Looper.getMainLooper()
        val handler = Handler(handlerThread.looper)
        handler.post {
            val res = CatalogItemAdapter().findAllNotReturnableProduct()
            val adapterResult = res.sortedWith(GetAllNotReturnableByNameComparator())
            Handler(originThread).post {
                val list = adapterResult.toList()
                completion(list)
            }
        }
    }

    /**
     * Unlike getAll, deleted products are included, and completion receives a MutableList.
     */
    fun getAllProductsIncludingDeleted(completion: ((List<ProductCatalogItemEntity>) -> Unit)) {
        val originThread = Looper.myLooper() ?: Looper.getMainLooper()
        val handler = Handler(handlerThread.looper)
        handler.post {
            val res = CatalogItemAdapter().findAllProductsIncludingDeleted()
            val adapterResult = res.sortedWith(GetAllProductsIncludingDeletedByNameComparator())
            Handler(originThread).post {
                completion(adapterResult.toMutableList())
            }
        }
    }

    /**
     * Returns the variations of one parent product in the adapter's order, without sorting.
     */
    fun getAllVariations(parentProductId: EntityId, completion: ((List<ProductCatalogItemEntity>) -> Unit)) {
        val originThread = Looper.myLooper() ?: Looper.getMainLooper()
        val handler = Handler(handlerThread.looper)
        handler.post {
            val res = CatalogItemAdapter().findAllProductVariations(parentProductId)
            Handler(originThread).post {
                val list = (res).toList()
                completion(list)
            }
        }
    }

    /**
     * Same flow as getAll, using findWarehouseUsableProducts and
     * GetWarehouseUsableByNameComparator.
     */
    fun getWarehouseUsableProducts(completion: ((List<ProductCatalogItemEntity>) -> Unit)) {
        val originThread = Looper.myLooper() ?: Looper.getMainLooper()
        val handler = Handler(handlerThread.looper)
        handler.post {
            val res = CatalogItemAdapter().findWarehouseUsableProducts()
            val result = res.sortedWith(GetWarehouseUsableByNameComparator())
            Handler(originThread).post {
                val list = (result).toList()
                completion(list)
            }
        }
    }

    /**
     * The filter needs an exact barcode match and the product type, and it excludes deleted items:
     * an item matches the $or when deleted is false or the field is absent. Completion is wrapped
     * in FindByBarcodeCallback before it reaches find.
     */
    fun findByBarcode(barcode: String, completion: ((Sequence<ProductCatalogItemEntity>) -> Unit)) {
        find(
                filter = Document("barcode", barcode).append("type", CatalogItemType.PRODUCT.value)
                        .append("\$or", arrayListOf(Document("deleted", false), Document("deleted", Document("\$exists", false)))),
                completion = FindByBarcodeCallback(completion)
        )
    }
    /**
     * Uses the same filter shape as findByBarcode, keyed on productCode, and wraps completion in
     * FindByProductCodeCallback.
     */
    fun findByProductCode(productCode: String, completion: ((Sequence<ProductCatalogItemEntity>) -> Unit)) {
        find(
                filter = Document("productCode", productCode).append("type", CatalogItemType.PRODUCT.value)
                .append("\$or", arrayListOf(Document("deleted", false), Document("deleted", Document("\$exists", false)))),
                completion = FindByProductCodeCallback(completion)
        )
    }

    /**
     * The query runs on model.handler, not handlerThread, so it is queued behind whatever else is
     * posted to that handler. Completion receives the adapter's single result, or null, on the
     * caller's looper.
     */
    fun findByMeasuringUnitId(measuringUnitId: String, completion: (ProductCatalogItemEntity?) -> Unit) {
        val callingQueue = Looper.myLooper() ?: Looper.getMainLooper()
        val handler = model.handler
        handler.post {
            val adapterProduct = CatalogItemAdapter().findOneByMeasuringUnitId(measuringUnitId)
            Handler(callingQueue).post {
                completion(adapterProduct)
            }
        }

    }

    /**
     * Works like findByMeasuringUnitId, also on model.handler, but looks up by warehouse id.
     */
    fun findByWarehouseId(warehouseId: EntityId, completion: (ProductCatalogItemEntity?) -> Unit) {
        val originThread = Looper.myLooper() ?: Looper.getMainLooper()
        val handler = model.handler
        handler.post {
            val adapterProduct = CatalogItemAdapter().findOneByWarehouseId(warehouseId)
            Handler(originThread).post {
                completion(adapterProduct)
            }
        }
    }

    /**
     * Synchronous lookup on the calling thread. The as? cast yields null both when no item exists
     * and when the item with that id is not a ProductCatalogItemEntity.
     */
    fun getProductById(productId: EntityId): ProductCatalogItemEntity? {
        return CatalogItemAdapter().findOne(productId.toByteArray()) as? ProductCatalogItemEntity
    }

    /**
     * Builds the filter on model.handler and then calls find, which hops again to handlerThread.
     * Inside find, the captured origin is model.handler's looper, so FindIngredientsCallback is
     * handed callingQueue to keep the looper of the original caller.
     */
    fun findIngredientsWithExcludedProductIds(excludedProductIds: List<EntityId>? = null, completion: (Sequence<ProductCatalogItemEntity>) -> Unit) {
        val callingQueue = Looper.myLooper() ?: Looper.getMainLooper()
        model.handler.post {
            // A null or empty exclusion list selects the second filter, which has no _id
            // condition. For excluded ids [A, B], the first filter adds _id $nin [binary A, binary
            // B], because ids are stored as BSON binary.
            val finalFilter = if (!excludedProductIds.isNullOrEmpty()){
                val excludedProductsBinary = excludedProductIds.filterNotNull().map { it.toByteArray() }.map { BsonBinary(it) }
                // "$ne true" also matches documents where the field is missing. So products
                // without deleted, isReturnable or isCompound flags still qualify, which leaves
                // only non-deleted, non-returnable, non-compound products.
                Document("\$and", arrayListOf(
                        Document("_id", Document("\$nin", excludedProductsBinary)),
                        Document("deleted", Document("\$ne", true)),
                        Document("isReturnable", Document("\$ne", true)),
                        Document("isCompound", Document("\$ne", true)),
                        Document("type", CatalogItemType.PRODUCT.value)
                ))
            } else {
                Document("\$and", arrayListOf(
                        Document("deleted", Document("\$ne", true)),
                        Document("isReturnable", Document("\$ne", true)),
                        Document("isCompound", Document("\$ne", true)),
                        Document("type", CatalogItemType.PRODUCT.value)
                ))
            }
            // The database sorts the candidates by name ascending, since 1 means ascending in a
            // MongoDB sort.
            find(filter = finalFilter, sort = Document("name", 1), completion = FindIngredientsCallback(callingQueue, completion)
            )
        }
    }

    /**
     * Synchronous lookup of a product whose ingredients array has an element whose
     * ingredientProductId equals the given id. Only the adapter's single findOne result is
     * returned, even if several products use that ingredient.
     */
    fun findOneByIngredientId(ingredientId: EntityId): ProductCatalogItemEntity? {
        val finalFilter = Document("ingredients", Document("\$elemMatch", Document("ingredientProductId", BsonBinary(ingredientId.toByteArray()))))
        return CatalogItemAdapter().findOne(finalFilter) as? ProductCatalogItemEntity
    }

    /**
     * Synchronous query for items whose returnablePackaging array contains the id, using $in with
     * one value. There is no type condition, so the result is typed as CatalogItemEntity.
     */
    fun findProductsByReturnablePackagingId(returnablePackagingId: EntityId): MutableList<CatalogItemEntity> {
        return CatalogItemAdapter().find(Document("returnablePackaging", Document("\$in", listOf(BsonBinary((returnablePackagingId.toByteArray())))))).toMutableList()
    }

    /**
     * Validation runs synchronously on the calling thread in this order: permission, empty name,
     * name length, default group. The first check that fails calls completion at once with a
     * ProductError and stops. Only a valid product is built and handed to a transaction from
     * handlerThread.
     */
    fun add(name: String,
            price: BigDecimal,
            buyingPrice: BigDecimal? = null,
            priceWithFees: BigDecimal? = null,
            margin: BigDecimal? = null,
            vatIds: ArrayList<String>? = null,
            group: GroupCatalogItemEntity,
            measuringUnit: MeasuringUnit,
            productClassification: String?,
            warehouses: ArrayList<EntityId>? = null,
            barcode: String,
            productCode: String? = null,
            printerId: EntityId? = null,
            iconId: String? = null,
            isVolatilePrice: Boolean,
            weightProductDecimalCount: Int? = null,
            isCompound: Boolean = false,
            ingredients: HashMap<EntityId, BigDecimal>? = null,
            returnablePackaging: ArrayList<EntityId>? = null,
            isProductForSale: Boolean = true,
            variationsEnabled: Boolean? = null,
            variationTypes: HashMap<String, ArrayList<String>>? = null,
            isVariation: Boolean? = null,
            parentId: EntityId? = null,
            variationValues: HashMap<String, String>? = null,
            variationAvailable: Boolean? = null,
            isService: Boolean? = null,
            croatiaProductCatalogItemEntity: CroatiaProductCatalogItemEntity? = null,
            supplierCode: String? = null,
            source: String = "android-product-product provider",
            completion: (ProductCatalogItemEntity?, ECRError?) -> Unit) {


        if (!model.userService.currentUserHasPermission(AppPermission.CREATE_EDIT_PRODUCT)) {
            val message = model.baseContext.resources.getString(R.string.error_user_doesnt_have_permission)
            completion(null, ProductError(message))
            return
        }

        // Only the empty string is rejected here; a name of spaces passes this check.
        if (name.isEmpty()) {
            val message = model.baseContext.resources.getString(R.string.error_product_name_empty)
            completion(null, ProductError(message))
            return
        }

        // Length is counted in UTF-16 chars, and PRODUCT_MAX_LENGTH is passed into the message
        // format.
        if (name.length > PRODUCT_MAX_LENGTH) {
            val message = model.baseContext.resources.getString(R.string.error_product_name_too_long, PRODUCT_MAX_LENGTH)
            completion(null, ProductError(message))
            return
        }

        // A synchronous database read on the calling thread. Its id becomes the product's rootId,
        // so a missing default group blocks every add.
        val defaultGroup = CatalogItemAdapter().findDefaultGroup()
        if (defaultGroup == null) {
            val message = model.baseContext.resources.getString(R.string.error_product_default_group)
            completion(null, ProductError(message))
            return
        }

        // Every field from the arguments is copied onto a new entity; null arguments leave the
        // corresponding fields null.
        val catalogItem = ProductCatalogItemEntity()

        catalogItem.source = source
        catalogItem.name = name
        catalogItem.price = price
        catalogItem.buyingPrice = buyingPrice
        catalogItem.priceWithFees = priceWithFees
        catalogItem.margin = margin
        // createdAt here and lastPriceChangeDate below each get their own Date(), both set to the
        // time of the call.
        catalogItem.createdAt = Date()
        catalogItem.vatIds = vatIds
        catalogItem.measuringUnitId = measuringUnit.id
        catalogItem.productClassification = productClassification
        catalogItem.warehouses = warehouses
        catalogItem.barcode = barcode
        catalogItem.productCode = productCode
        catalogItem.printerId = printerId
        catalogItem.iconId = iconId
        catalogItem.isVolatilePrice = isVolatilePrice
        catalogItem.weightProductDecimalCount = weightProductDecimalCount
        catalogItem.returnablePackaging = returnablePackaging

        // The id is generated before the transaction, so it is already fixed when the transaction
        // receives the entity.
        catalogItem._id = EntityId()

        // Only compound products with ingredients keep them
        if (ingredients != null && ingredients.isNotEmpty() && isCompound) {
            // With isCompound true but an empty or null map, neither field is set, so the entity
            // keeps its default isCompound value.
            catalogItem.isCompound = isCompound
            catalogItem.ingredients = ingredients
        }


        catalogItem.isProductForSale = isProductForSale
        catalogItem.variationsEnabled = variationsEnabled
        catalogItem.variationTypes = variationTypes
        catalogItem.isVariation = isVariation
        catalogItem.variationParentId = parentId
        catalogItem.variationValues = variationValues
        catalogItem.variationAvailable = variationAvailable
        catalogItem.lastPriceChangeDate = Date()
        catalogItem.isService = isService

        // groupId comes from the chosen group, while rootId below always comes from the default
        // group found earlier.
        catalogItem.groupId = group._id

        catalogItem.croatiaProduct = croatiaProductCatalogItemEntity
        catalogItem.supplierCode = supplierCode

        catalogItem.rootId = defaultGroup._id

        // The transaction receives the ingredients argument as given, whether or not the product
        // is compound, together with the caller's looper so it can deliver completion there.
        val originThread = Looper.myLooper() ?: Looper.getMainLooper()
        val handler = Handler(handlerThread.looper)
        handler.post {
            model.catalogSyncService.withTransaction(
                    AddProductTransaction(catalogItem, ingredients, this, originThread, completion)
            )
        }
    }

    /**
     * Stores a product together with its ingredients, as handed over by AddProductRunnable. The
     * given values are applied to product (a new product when null); values the catalog does not
     * keep (tax-inclusive and tax-free prices, deposit, tags, description, category name,
     * variations, sku, sort order, active and visible flags, tax, extras, isNew) are not stored. Runs on the calling thread; the
     * completion is posted to origLooper once the transaction completes.
     */
    fun addProductWithIngredients(product: ProductCatalogItemEntity?,
                                  ingredients: HashMap<EntityId, BigDecimal>?,
                                  name: String?,
                                  price: BigDecimal?,
                                  priceWithTax: BigDecimal?,
                                  priceWithoutTax: BigDecimal?,
                                  deposit: BigDecimal?,
                                  tags: List<CatalogItemEntity.Companion.Reference>?,
                                  code: String?,
                                  description: String?,
                                  barcode: String?,
                                  categoryName: String?,
                                  categoryId: EntityId?,
                                  variations: ArrayList<ProductCatalogItemEntity>?,
                                  parentId: EntityId?,
                                  sku: String,
                                  isVariation: Boolean,
                                  variationsEnabled: Boolean,
                                  sortOrder: Int?,
                                  isCompound: Boolean,
                                  packaging: ArrayList<CatalogItemEntity.Companion.Packaging>?,
                                  isActive: Boolean?,
                                  attributes: HashMap<String, String>?,
                                  isVisible: Boolean?,
                                  taxId: EntityId?,
                                  extras: HashMap<String, String>?,
                                  isReturnable: Boolean?,
                                  validFrom: Date?,
                                  isNew: Boolean?,
                                  croatiaProduct: CroatiaProductCatalogItemEntity?,
                                  origin: String?,
                                  origLooper: Looper,
                                  completion: (product: ProductCatalogItemEntity?, error: ECRError?) -> Unit) {
        // A null product starts a new entity; an existing _id is kept, and a new one is generated
        // only when the id is missing.
        val catalogItem = product ?: ProductCatalogItemEntity()
        if (catalogItem._id == null) catalogItem._id = EntityId()

        // Each nullable argument overwrites its field only when non-null, so null means "keep the
        // current value". isVariation and variationsEnabled are non-null and always overwrite.
        name?.let { catalogItem.name = it }
        price?.let { catalogItem.price = it }
        code?.let { catalogItem.productCode = it }
        barcode?.let { catalogItem.barcode = it }
        categoryId?.let { catalogItem.groupId = it }
        parentId?.let { catalogItem.variationParentId = it }
        catalogItem.isVariation = isVariation
        catalogItem.variationsEnabled = variationsEnabled
        attributes?.let { catalogItem.variationValues = it }
        isReturnable?.let { catalogItem.isReturnable = it }
        croatiaProduct?.let { catalogItem.croatiaProduct = it }
        origin?.let { catalogItem.source = it }
        // Packaging entries without an id are dropped. For example, [P(id=a), P(id=null)] becomes
        // [a]. If no ids remain, returnablePackaging keeps its previous value.
        packaging?.mapNotNull { it.id }?.takeIf { it.isNotEmpty() }?.let { catalogItem.returnablePackaging = ArrayList(it) }
        // Precedence is validFrom, then the existing createdAt, then the current time.
        catalogItem.createdAt = validFrom ?: catalogItem.createdAt ?: Date()

        // Only compound products keep ingredients, as in add
        if (isCompound && !ingredients.isNullOrEmpty()) {
            // As in add, isCompound false or an empty map leaves both fields as they already were
            // on the product.
            catalogItem.isCompound = true
            catalogItem.ingredients = ingredients
        }

        // The default group is looked up only when rootId is missing. If none exists, rootId stays
        // null and the product is still stored, unlike in add.
        if (catalogItem.rootId == null) catalogItem.rootId = CatalogItemAdapter().findDefaultGroup()?._id

        // Ingredients go to the transaction only when the entity ends up compound. An existing
        // compound product updated with isCompound false still passes this call's ingredients,
        // because the check reads the entity rather than the argument.
        model.catalogSyncService.withTransaction(
                AddProductTransaction(catalogItem, if (catalogItem.isCompound) ingredients else null, this, origLooper, completion)
        )
    }

    /**
     * The permission check runs on the calling thread. Name validation and the transactions run on
     * handlerThread. Validation is all-or-nothing: if any name is faulty, no transaction starts.
     */
    fun bulkAddProducts(productList: ArrayList<ProductCatalogItemEntity>, groupId: EntityId? = null, onAddProducts: (ProductCatalogItemEntity) -> Unit, completion: (ECRError?, List<CatalogItemEntity>?) -> Unit) {
        if (!model.userService.currentUserHasPermission(AppPermission.CREATE_EDIT_PRODUCT)) {
            completion(ProductError(model.baseContext.resources.getString(R.string.error_user_doesnt_have_permission)), null)
            return
        }

        val callingQueue = Looper.myLooper() ?: Looper.getMainLooper()
        val handler = Handler(handlerThread.looper)

        handler.post {
            val productsWithFaultyNames = arrayListOf<ProductCatalogItemEntity>()
            productList.forEach {
                // A null name counts as length 0 and is not flagged; only "" or a name longer than
                // 255 chars is.
                if (it.name == "" || (it.name?.length ?: 0) > PRODUCT_MAX_LENGTH) {
                    productsWithFaultyNames.add(it)
                }
            }

            if (productsWithFaultyNames.isNotEmpty()) {
                // Completion receives the error along with the list of faulty products, so the
                // caller can show which entries to correct.
                Handler(callingQueue).post {
                    completion(ProductError(model.baseContext.resources.getString(R.string.error_product_name)), productsWithFaultyNames)
                }
                return@post
            }

            // Shared counter, read by the transactions as they complete
            val numberOfProducts = Ref.IntRef()

            // The counter is incremented once per product right before that product's transaction
            // is handed over. Every transaction shares the same IntRef, productList and
            // completion.
            productList.forEach { product ->
                numberOfProducts.element++

                model.catalogSyncService.withTransaction(
                        BulkAddProductTransaction(product, onAddProducts, numberOfProducts, productList, this, callingQueue, completion)
                )
            }
        }
    }

    /**
     * Requires DELETE_PRODUCT, not CREATE_EDIT_PRODUCT. When the check fails, completion runs
     * synchronously on the caller's thread; otherwise a DeleteTransaction is queued for the id.
     */
    fun delete(_id: EntityId, completion: (ProductCatalogItemEntity?, ECRError?) -> Unit) {
        if (!model.userService.currentUserHasPermission(AppPermission.DELETE_PRODUCT)) {
            completion(null, ProductError(model.baseContext.resources.getString(R.string.error_user_doesnt_have_permission)))
            return
        }

        val callingQueue = Looper.myLooper() ?: Looper.getMainLooper()
        val handler = Handler(handlerThread.looper)

        handler.post {
            model.catalogSyncService.withTransaction(
                    DeleteTransaction(_id, callingQueue, completion)
            )
        }
    }

    /**
     * Queues an UpdateMissingTypeTransaction for one id from handlerThread, and the result is
     * delivered on the caller's looper.
     */
    fun updateMissingType(_id: EntityId, completion: (CatalogItemEntity?, ECRError?) -> Unit) {
        val callingQueue = Looper.myLooper() ?: Looper.getMainLooper()
        val handler = Handler(handlerThread.looper)

        handler.post {
            model.catalogSyncService.withTransaction(
                    UpdateMissingTypeTransaction(_id, callingQueue, completion)
            )
        }
    }

    /**
     * One BulkDeleteTransaction is queued per product that has an _id; products without one are
     * skipped. All transactions share the same completion, so an empty list, or one with no ids at
     * all, starts no transaction and completion is never called.
     */
    fun bulkDeleteProducts(productList: List<ProductCatalogItemEntity>, completion: (ECRError?) -> Unit) {
        if (!model.userService.currentUserHasPermission(AppPermission.DELETE_PRODUCT)) {
            completion(ProductError(model.baseContext.resources.getString(R.string.error_user_doesnt_have_permission)))
            return
        }

        val callingQueue = Looper.myLooper() ?: Looper.getMainLooper()
        val handler = Handler(handlerThread.looper)

        handler.post {
            productList.forEach { product ->
                product._id?.let {productId ->
                    model.catalogSyncService.withTransaction(
                            BulkDeleteTransaction(productId, callingQueue, completion)
                    )
                }
            }
        }
    }


    /**
     * Null arguments are passed to ProductUpdateTransaction as they are. printerId defaults to the
     * entity's current printerId, so leaving it out passes the existing value. isVolatilePrice,
     * productForSale and variationsEnabled have no default and must always be given.
     */
    fun update(entity: ProductCatalogItemEntity,
               name: String? = null,
               price: BigDecimal? = null,
               buyingPrice: BigDecimal? = null,
               priceWithFees: BigDecimal? = null,
               margin: BigDecimal? = null,
               vatIds: List<String>? = null,
               group: GroupCatalogItemEntity? = null,
               measuringUnitId: String? = null,
               productClassification: String? = null,
               warehouses: ArrayList<EntityId>? = null,
               barcode: String? = null,
               productCode: String? = null,
               printerId: EntityId? = entity.printerId, //TODO: why printer id is sent separately?
               iconId: String? = null,
               isVolatilePrice: Boolean,
               weightProductDecimalCount: Int? = null,
               isCompound: Boolean = false, //todo: is this only for products?
               ingredients: HashMap<EntityId, BigDecimal>? = null,
               returnablePackaging: ArrayList<EntityId>? = null,
               productForSale: Boolean,
               variationsEnabled: Boolean?,
               variationTypes: HashMap<String, ArrayList<String>>? = null,
               isVariation: Boolean? = null,
               parentId: EntityId? = null,
               variationValues: HashMap<String, String>? = null,
               variationAvailable: Boolean? = null,
               lastChangePrice: Date? = null,
               isService: Boolean? = null,
               croatiaProductCatalogItemEntity: CroatiaProductCatalogItemEntity? = null,
               supplierCode: String? = null,
               completion: (ProductCatalogItemEntity?, ECRError?) -> Unit) {

        // Only the group's id is carried forward; a null group gives a null groupId.
        val groupId = group?._id
        if (!model.userService.currentUserHasPermission(AppPermission.CREATE_EDIT_PRODUCT)) {
            completion(null, ProductError(model.baseContext.resources.getString(R.string.error_user_doesnt_have_permission)))
            return
        }

        val callingQueue = Looper.myLooper() ?: Looper.getMainLooper()
        val handler = Handler(handlerThread.looper)

        handler.post {
            model.catalogSyncService.withTransaction(
                     ProductUpdateTransaction(entity, ingredients, name, price, buyingPrice, priceWithFees,
                             margin, vatIds, barcode, productCode, measuringUnitId, productClassification,
                             groupId, warehouses, printerId, iconId, isVolatilePrice, productForSale,
                             weightProductDecimalCount, isCompound, returnablePackaging, variationsEnabled,
                             variationTypes, isVariation, parentId, variationValues, variationAvailable,
                             lastChangePrice, isService, croatiaProductCatalogItemEntity, supplierCode,
                             this, callingQueue, completion)
            )
        }
    }

    /**
     * Queues one BulkUpdateProductsTransaction per pair in newProducts. Each transaction gets the
     * full oldProducts list and the same callbacks. An empty newProducts list starts no
     * transaction, so completion is not called.
     */
    fun bulkUpdateProducts(oldProducts: List<ProductCatalogItemEntity>, newProducts: List<Pair<ProductCatalogItemEntity, ArrayList<EntityId>>>, onProductUpdated: (ProductCatalogItemEntity) -> Unit, completion: (ECRError?) -> Unit) {
        if (!model.userService.currentUserHasPermission(AppPermission.CREATE_EDIT_PRODUCT)) {
            completion(ProductError(model.baseContext.resources.getString(R.string.error_user_doesnt_have_permission)))
            return
        }

        val callingQueue = Looper.myLooper() ?: Looper.getMainLooper()
        val handler = Handler(handlerThread.looper)

        handler.post {
            newProducts.forEach {
                val newProduct = it.first
                val originalProductGroups = it.second

                model.catalogSyncService.withTransaction(
                        BulkUpdateProductsTransaction(newProduct, oldProducts, onProductUpdated, this, callingQueue, completion)
                )
            }
        }
    }

    /**
     * Applies the difference between the old and new variation-type maps for one product. For
     * example, with old {Size:[S,M], Color:[Red]} and new {Size:[M,L], Fit:[Slim]}: Color is
     * removed, Size loses S and gains L, and Fit is added with [Slim].
     */
    internal fun updateVariationTypes(upsertor: MongoDBUpsertor,
                                      newVariationTypes: HashMap<String, ArrayList<String>>,
                                      oldVariationTypes: HashMap<String, ArrayList<String>>? = null,
                                      productId: EntityId,
                                      transaction: MongoDBTransaction) {
        val adapter = CatalogItemAdapter()
        val oldVariationTypeNames = oldVariationTypes?.keys
        val newVariationTypeNames = newVariationTypes.keys

        // With no old types, the whole new map is written at once through setVariationTypes.
        if (oldVariationTypes == null || oldVariationTypes.isEmpty()) {
            adapter.setVariationTypes(upsertor, newVariationTypes)
        }

        // Type names present only in the old map are removed on the outer upsertor.
        oldVariationTypeNames?.forEach {
            if (!newVariationTypeNames.contains(it)) {
                adapter.removeVariationType(upsertor, it)
            }
        }

        // Existing variation types: sync their values one by one
        newVariationTypeNames.forEach {
            // Builds a separate upsertor whose filter matches this product only while its
            // variationTypes hold that name, so value changes apply to that one type.
            val upsertFilter = Document()
                    .append("_id", productId.toByteArray())
                    .append("variationTypes.variationTypesNames", it)
            val newUpsertor = adapter.getUpsertorForSpecificId(transaction, BsonBinary(productId.toByteArray()), null, upsertFilter)

            // Only names found in both maps get value-level changes. Values are compared with
            // contains, that is by equality, and "=== null" only tests for a missing list.
            if (oldVariationTypeNames?.contains(it) == true) {
                val oldValues = oldVariationTypes?.get(it)
                val newValues = newVariationTypes[it]

                oldValues?.forEach { value ->
                    if (newValues === null || !newValues.contains(value)) {
                        adapter.removeVariationTypeValue(newUpsertor, value)
                    }
                }

                newValues?.forEach { value ->
                    if (oldValues === null || !oldValues.contains(value)) {
                        adapter.addNewVariationTypeValue(newUpsertor, value)
                    }
                }

                // The source stamp is written to the outer upsertor once for each shared type. The
                // per-type upsertor runs right away, while the outer upsertor is not executed
                // inside this method.
                adapter.updateSource(upsertor, "android-product-product provider")
                newUpsertor.execute()
            }
        }

        // Names already present in the old map are skipped, so only new type names reach
        // addNewVariationType. When the old map is null or empty, every name does.
        newVariationTypeNames.forEach {
            if (oldVariationTypeNames?.contains(it) == true) return@forEach

            newVariationTypes[it]?.let {newVariationTypeValues ->
                adapter.addNewVariationType(upsertor, it, newVariationTypeValues)
            }

        }
    }

    /**
     * Requires CREATE_EDIT_PRODUCT, then queues an UpdateClassificationTransaction from
     * handlerThread. A null classificationType is passed through to the transaction unchanged.
     */
    fun updateClassification(entity: ProductCatalogItemEntity,
                             classificationType: String? = null,
                             completion: (ProductCatalogItemEntity?, ECRError?) -> Unit) {
        if (!model.userService.currentUserHasPermission(AppPermission.CREATE_EDIT_PRODUCT)) {
            completion(null, ProductError(model.baseContext.resources.getString(R.string.error_user_doesnt_have_permission)))
            return
        }

        val callingQueue = Looper.myLooper() ?: Looper.getMainLooper()
        val handler = Handler(handlerThread.looper)

        handler.post {
            model.catalogSyncService.withTransaction(
                    UpdateClassificationTransaction(entity, classificationType, callingQueue, completion)
            )
        }
    }
}
