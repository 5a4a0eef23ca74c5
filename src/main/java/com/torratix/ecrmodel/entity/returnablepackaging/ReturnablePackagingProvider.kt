/*
 * Lists, creates, updates and soft-deletes returnable-packaging catalog items, both products and
 * groups, through CatalogItemAdapter. getAll, createGroup, updateGroup, createProduct and
 * updateProduct first capture the caller's looper. They then post their database work to one
 * dedicated handler thread and post the result back to the captured looper. Writes run inside a
 * catalogSyncService transaction, through an upsertor keyed by the item id, and success is
 * reported from the transaction's onComplete. Permission and input checks fail at once, calling
 * completion synchronously on the caller's thread before anything is posted.
 */
package com.torratix.ecrmodel.entity.returnablepackaging

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import com.torratix.ecrmodel.ECRError
import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.Provider
import com.torratix.ecrmodel.R
import com.torratix.ecrmodel.entity.catalogItem.CatalogItemAdapter
import com.torratix.ecrmodel.entity.catalogItem.CatalogItemEntity
import com.torratix.ecrmodel.entity.catalogItem.CatalogItemType
import com.torratix.ecrmodel.entity.catalogItem.GroupCatalogItemEntity
import com.torratix.ecrmodel.entity.catalogItem.ProductCatalogItemEntity
import com.torratix.ecrmodel.entity.product.ProductProvider
import com.torratix.ecrmodel.storage.MongoDBManager
import com.torratix.ecrmodel.user.AppPermission
import com.torratix.ecrmodel.user.GroupError
import com.torratix.ecrmodel.user.ProductError
import org.bson.Document
import java.math.BigDecimal

/**
 * Each instance takes the Model for permissions, string resources, configuration and the catalog
 * sync service, and owns its own worker thread.
 */
class ReturnablePackagingProvider(model: Model) : Provider(model) {

    companion object {
        const val DEFAULT_RP_GROUP = "default_returnable_packaging_group"
    }

    /**
     * Started in init and not quit anywhere in this class, so its looper stays usable for every
     * later post; posted jobs run one at a time in the order they were posted.
     */
    private val handlerThread = HandlerThread("RETURNABLE_PACKAGE_PROVIDER_HANDLER_THREAD")

    init { handlerThread.start() }

    fun getAll(completion: (List<ProductCatalogItemEntity>?) -> Unit) {
        // Captured before posting so the result comes back to the calling thread; a thread without
        // a looper receives its result on the main thread.
        val looper = Looper.myLooper() ?: Looper.getMainLooper()

        Handler(handlerThread.looper).post {
            // A new adapter is made per call. The second Document is the sort spec, where 1 means
            // ascending. If find returns something that is not a Sequence, results is null and
            // completion receives null rather than an empty list.
            CatalogItemAdapter().let { adapter ->
                // Non-deleted returnable products, sorted by name
                val results = (adapter.find(
                    Document(
                        "\$and", arrayListOf(
                            Document("deleted", Document("\$ne", true)),
                            Document("isReturnable", true),
                            Document("type", CatalogItemType.PRODUCT.value),
                        )
                    ),
                    Document("name", 1)
                ) as? Sequence<ProductCatalogItemEntity>)?.toList()

                Handler(looper).post {
                    completion(results)
                }
            }
        }
    }

    /**
     * The lock covers only the synchronous part: permission check, entity construction and
     * posting. The write itself is ordered by the handler thread's queue, not by this lock.
     */
    @Synchronized
    fun createGroup(name: String? = null,
                    printerId: EntityId? = null,
                    hexColorCode: String? = null,
                    completion: (GroupCatalogItemEntity?, ECRError?) -> Unit) {

        // A denied call gets a GroupError right away and nothing is posted or written.
        if (!model.userService.currentUserHasPermission(AppPermission.RETURNABLE_PACKAGING)) {
            completion(null, GroupError(model.baseContext.resources.getString(R.string.error_user_doesnt_have_permission)))
            return
        }

        val group = GroupCatalogItemEntity().apply {
            // The id is generated here, before posting, so the entity handed to completion has the
            // same id that the upsertor writes.
            this._id = EntityId()

            this.source = "android-group-returnable packaging"

            this.name = name

            this.isReturnable = true

            this.printerId = printerId

            this.hexColorCode = hexColorCode
        }

        val looper = Looper.myLooper() ?: Looper.getMainLooper()

        Handler(handlerThread.looper).post {
            model.catalogSyncService.withTransaction { transaction ->
                group._id?.also { _id ->
                    CatalogItemAdapter().withUpsertor(
                        transaction = transaction,
                        _id = _id
                    ) {
                        // Blocks the handler thread until MongoDBManager reports no active
                        // readers. Only then does it save the whole entity, and execute applies
                        // the upsert within the transaction.
                        MongoDBManager.awaitNoReaders()

                        CatalogItemAdapter().save(
                            upsertor = it,
                            entity = group
                        )

                        it.execute()
                    }
                }

                // Completion receives the in-memory group built above, not a copy read back from
                // storage, and runs only after the transaction completes.
                transaction.onComplete { _ ->
                    Handler(looper).post {
                        completion(group, null)
                    }
                }
            }
        }
    }

    /**
     * Each null argument leaves the stored field as it is; only non-null values are written.
     */
    @Synchronized
    fun updateGroup(groupId: EntityId? = null,
                    name: String? = null,
                    printerId: EntityId? = null,
                    hexColorCode: String? = null,
                    completion: (GroupCatalogItemEntity?, ECRError?) -> Unit) {

        if (!model.userService.currentUserHasPermission(AppPermission.RETURNABLE_PACKAGING)) {
            completion(null, GroupError(model.baseContext.resources.getString(R.string.error_user_doesnt_have_permission)))
            return
        }

        val looper = Looper.myLooper() ?: Looper.getMainLooper()

        Handler(handlerThread.looper).post {
            // With a null groupId nothing is written, and because onComplete is registered only
            // inside the later groupId block, completion is never called.
            model.catalogSyncService.withTransaction { transaction ->
                groupId?.also { groupId ->
                    CatalogItemAdapter().withUpsertor(
                        transaction = transaction,
                        _id = groupId
                    ) {
                        name?.also { _ ->
                            CatalogItemAdapter().setName(
                                upsertor = it,
                                name = name
                            )
                        }

                        printerId?.also { _ ->
                            CatalogItemAdapter().setPrinterId(
                                upsertor = it,
                                printerId = printerId
                            )
                        }

                        hexColorCode?.also { _ ->
                            CatalogItemAdapter().setHexColorCode(
                                upsertor = it,
                                hexColorCode = hexColorCode
                            )
                        }

                        // Every update also clears the deleted flag, so updating a soft-deleted
                        // group makes it visible again.
                        CatalogItemAdapter().setDeleted(it, false)

                        CatalogItemAdapter().updateSource(
                            upsertor = it,
                            source = "android-group-returnable packaging"
                        )

                        it.execute()
                    }
                }

                groupId?.also {
                    transaction.onComplete { _ ->
                        // Read once the transaction is written, so the group reflects this update.
                        val group = CatalogItemAdapter().findGroupById(it)
                        // findGroupById runs on whichever thread fires onComplete; only the
                        // resulting group is posted to the caller's looper.
                        Handler(looper).post {
                            completion(group, null)
                        }
                    }
                }
            }
        }
    }

    @Synchronized
    fun createProduct(name: String? = null,
                      price: BigDecimal? = null,
                      barcode: String? = null,
                      warehouses: ArrayList<EntityId>? = null,
                      group: CatalogItemEntity? = null,
                      feeVatCategory: String,
                      completion: (ProductCatalogItemEntity?, ECRError?) -> Unit) {

        if (!model.userService.currentUserHasPermission(AppPermission.RETURNABLE_PACKAGING)) {
            completion(null, ProductError(model.baseContext.resources.getString(R.string.error_user_doesnt_have_permission)))
            return
        }

        // Worked example: a name exactly PRODUCT_MAX_LENGTH characters long passes, while one
        // character more returns the too-long ProductError.
        if (name.isNullOrEmpty()) {
            completion(null, ProductError(model.baseContext.resources.getString(R.string.error_product_name_empty)))
            return
        } else if (name.length > ProductProvider.PRODUCT_MAX_LENGTH) {
            completion(null, ProductError(model.baseContext.resources.getString(R.string.error_product_name_too_long, ProductProvider.PRODUCT_MAX_LENGTH)))
            return
        }

        // feeVatCategory is non-null by type, so only emptiness is checked.
        if (feeVatCategory.isEmpty()) {
            completion(null, ProductError(model.baseContext.resources.getString(R.string.error_product_name_empty)))
            return
        }

        // The product's vatIds come from the returnable-packaging configuration, not from the
        // caller; feeVatCategory is stored separately as passed.
        val feeVatCategories = model.configService.config.returnablePackaging.getPredefinedVatID()

        val product = ProductCatalogItemEntity().apply {
            this._id = EntityId()

            this.source = "android-product-returnable packaging"

            this.name = name

            this.price = price

            this.barcode = barcode

            this.warehouses = warehouses

            this.isReturnable = true

            this.vatIds = feeVatCategories as ArrayList<String>

            // A null group, or a group whose _id is null, leaves the product's groupId null.
            this.groupId = group?._id

            this.feeVatCategory = feeVatCategory
        }

        val looper = Looper.myLooper() ?: Looper.getMainLooper()

        Handler(handlerThread.looper).post {
            model.catalogSyncService.withTransaction { transaction ->
                product._id?.also { _id ->
                    CatalogItemAdapter().withUpsertor(
                        transaction = transaction,
                        _id = _id
                    ) {
                        // Same order as in createGroup: wait for readers to finish, save the full
                        // entity, then execute the upsert.
                        MongoDBManager.awaitNoReaders()

                        CatalogItemAdapter().save(
                            upsertor = it,
                            entity = product
                        )

                        it.execute()
                    }
                }

                // As with groups, completion gets the product built in memory, after the
                // transaction completes.
                transaction.onComplete { _ ->
                    Handler(looper).post {
                        completion(product, null)
                    }
                }
            }
        }
    }

    /**
     * This method checks the WRITE_WAREHOUSE permission, whereas the other write methods check
     * AppPermission.RETURNABLE_PACKAGING.
     */
    @Synchronized
    fun updateProduct(entityId: EntityId? = null,
                      name: String? = null,
                      price: BigDecimal? = null,
                      barcode: String? = null,
                      warehouses: ArrayList<EntityId>? = null,
                      feeVatCategory: String? = null,
                      completion: (ProductCatalogItemEntity?, ECRError?) -> Unit) {

        if (!model.userService.currentUserHasPermission("WRITE_WAREHOUSE")) {
            completion(null, ProductError(model.baseContext.resources.getString(R.string.error_user_doesnt_have_permission)))
            return
        }

        // name is required even for an update, so the name?.also branch below always writes it;
        // the other fields stay optional.
        if (name.isNullOrEmpty()) {
            completion(null, ProductError(model.baseContext.resources.getString(R.string.error_product_name_empty)))
            return
        } else if (name.length > ProductProvider.PRODUCT_MAX_LENGTH) {
            completion(null, ProductError(model.baseContext.resources.getString(R.string.error_product_name_too_long, ProductProvider.PRODUCT_MAX_LENGTH)))
            return
        }

        val looper = Looper.myLooper() ?: Looper.getMainLooper()

        Handler(handlerThread.looper).post {
            // With a null entityId nothing is written and no onComplete is registered, so
            // completion is never called.
            model.catalogSyncService.withTransaction { transaction ->
                entityId?.also { entityId ->
                    CatalogItemAdapter().withUpsertor(
                        transaction = transaction,
                        _id = entityId
                    ) {
                        name?.also { _ ->
                            CatalogItemAdapter().setName(
                                upsertor = it,
                                name = name
                            )
                        }

                        price?.also { _ ->
                            CatalogItemAdapter().setPrice(
                                upsertor = it,
                                price = price
                            )
                        }

                        barcode?.also { _ ->
                            CatalogItemAdapter().setBarcode(
                                upsertor = it,
                                barcode = barcode
                            )
                        }

                        warehouses?.also { _ ->
                            CatalogItemAdapter().setWarehouses(
                                upsertor = it,
                                warehouses = warehouses
                            )
                        }

                        // The category value is passed through setFeeVatCategory's parameter that
                        // is called name.
                        feeVatCategory?.also { _ ->
                            CatalogItemAdapter().setFeeVatCategory(
                                upsertor = it,
                                name = feeVatCategory
                            )
                        }

                        // The source marker is rewritten on every update, even when no other field
                        // changed.
                        CatalogItemAdapter().updateSource(
                            upsertor = it,
                            source = "android-product-returnable packaging"
                        )

                        it.execute()
                    }

                    // Unlike updateGroup, the read-back happens on the caller's looper. A missing
                    // item, or one that is not a ProductCatalogItemEntity, yields the
                    // ProductError; return@post skips that error after a successful completion.
                    transaction.onComplete { _ ->
                        Handler(looper).post {
                            CatalogItemAdapter().findCatalogItemById(entityId)?.also { it ->
                                if (it is ProductCatalogItemEntity) {
                                    completion(it, null)
                                    return@post
                                }
                            }

                            completion(null, ProductError("Can't update product on non existing record."))
                        }
                    }
                }
            }
        }
    }

    @Synchronized
    fun delete(entityId: EntityId? = null,
               completion: ((ECRError?) -> Unit)?) {

        if (!model.userService.currentUserHasPermission(AppPermission.RETURNABLE_PACKAGING)) {
            completion?.also { it(GroupError(model.baseContext.resources.getString(R.string.error_user_doesnt_have_permission))) }
            return
        }

        val looper = Looper.myLooper() ?: Looper.getMainLooper()

        // This method does not use the handler thread. The transaction is started directly on the
        // calling thread while the instance lock is held.
        model.catalogSyncService.withTransaction { transaction ->
            entityId?.also { entityId ->
                CatalogItemAdapter().withUpsertor(
                    transaction = transaction,
                    _id = entityId
                ) {
                    // Soft delete: the record remains but is flagged deleted, which the getAll
                    // query and getReturnablePackagingFilter both exclude. The product source
                    // string is written whether the id belongs to a product or a group.
                    CatalogItemAdapter().setDeleted(
                        upsertor = it,
                        deleted = true
                    )

                    CatalogItemAdapter().updateSource(
                        upsertor = it,
                        source = "android-product-returnable packaging"
                    )

                    it.execute()
                }
            }

            // onComplete is registered even when entityId is null, so completion(null) is
            // delivered although nothing was written.
            transaction.onComplete { _ ->
                Handler(looper).post {
                    completion?.also {
                        it(null)
                    }
                }
            }
        }
    }

    /**
     * Holds the same three conditions as the getAll query but has no sort. A new Document is built
     * on each call, so a caller can change the returned filter without affecting later calls.
     */
    fun getReturnablePackagingFilter(): Document {
        return Document(
            "\$and", arrayListOf(
                Document("isReturnable", true),
                Document("type", CatalogItemType.PRODUCT.value),
                Document("deleted", Document("\$ne", true)),
            )
        )
    }

}
