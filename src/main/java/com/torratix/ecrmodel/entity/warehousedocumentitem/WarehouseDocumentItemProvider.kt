/*
 * Handles reading, creating, writing and soft-deleting warehouse document item records for the
 * model. Before writing, add and update look up the parent document's type, map it to an app
 * permission and check that the current user holds it. If any step fails, the completion gets a
 * permission error at once, on the calling thread. When the checks pass, the write is posted to
 * this provider's background thread, run inside a warehouse sync transaction through an adapter
 * upsertor, and reported back on the caller's looper once the transaction completes. create only
 * builds an unsaved entity in memory.
 */
package com.torratix.ecrmodel.entity.warehousedocumentitem

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import com.torratix.ecrmodel.ECRError
import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.Provider
import com.torratix.ecrmodel.R
import com.torratix.ecrmodel.entity.warehousedocument.WarehouseDocumentType
import com.torratix.ecrmodel.storage.MongoDBManager
import com.torratix.ecrmodel.user.AppPermission
import com.torratix.ecrmodel.user.WarehouseDocumentError
import java.math.BigDecimal
import java.util.HashMap

/**
 * Each instance starts its own handler thread. All writes post to that one looper, so they run one
 * at a time in the order they were posted.
 */
class WarehouseDocumentItemProvider(model: Model) : Provider(model) {
    private val handlerThread = HandlerThread("WAREHOUSE_DOCUMENT_ITEM_PROVIDER_HANDLER_THREAD")
    init {
        // The thread is started during construction because HandlerThread.looper gives null until
        // the thread has started, and every write builds a Handler from it.
        handlerThread.start()
    }

    //READ
    fun find(warehouseDocumentId: EntityId): List<WarehouseDocumentItemEntity>? =
        WarehouseDocumentItemAdapter().findAll(warehouseDocumentId)

    //WRITE
    @Synchronized
    fun add(
        entity: WarehouseDocumentItemEntity,
        warehouseDocumentId: EntityId? = null,
        productId: EntityId? = null,
        productName: String? = null,
        productVatPercentage: BigDecimal? = null,
        productVatAmount: BigDecimal? = null,
        nonVatAmount: BigDecimal? = null,
        measuringUnitId: String? = null,
        measuringUnitName: String? = null,
        quantity: BigDecimal? = null,
        stockQuantity: BigDecimal? = null,
        netCostPrice: BigDecimal? = null,
        grossCostPrice: BigDecimal? = null,
        netSellingPrice: BigDecimal? = null,
        grossSellingPrice: BigDecimal? = null,
        discountPercentage: BigDecimal? = null,
        discountAmount: BigDecimal? = null,
        marginPercentage: BigDecimal? = null,
        marginAmount: BigDecimal? = null,
        inputVatPercentageRate: BigDecimal? = null,
        inputVatAmount: BigDecimal? = null,
        linkedItemId: EntityId? = null,
        updated: Boolean? = null,
        ingredients: HashMap<EntityId, BigDecimal>? = null,
        isTransformationSource: Boolean? = null,
        transformationId: String? = null,
        completion: (WarehouseDocumentItemEntity?, ECRError?) -> Unit
    ) {
        // The type comes from the warehouseDocumentId argument, not from the entity. A null id or
        // an unknown document leaves it null.
        val documentType: WarehouseDocumentType? =
                warehouseDocumentId?.let { model.warehouseDocumentProvider.find(it)?.warehouseDocumentType }
        // A missing type is reported with the same permission message as the two checks below, so
        // callers cannot tell these three failures apart.
        documentType ?: run {
            completion(
                null,
                WarehouseDocumentError(model.baseContext.resources.getString(R.string.error_user_doesnt_have_permission)))
            return
        }

        // A document type that maps to no permission fails in the same way before any user check
        // is made.
        val permission: AppPermission = AppPermission.matchWarehouseDocumentWithAppPermission(documentType, false)
            ?: run {
                completion(
                    null,
                    WarehouseDocumentError(model.baseContext.resources.getString(R.string.error_user_doesnt_have_permission)))
                return
            }

        if (!model.userService.currentUserHasPermission(permission)) {
            completion(
                null,
                WarehouseDocumentError(model.baseContext.resources.getString(R.string.error_user_doesnt_have_permission)))
            return
        }

        // Every field is overwritten from the arguments, so a null argument clears that field. For
        // example, add(entity, docId, quantity = 2) leaves productName null even if the entity had
        // one. update works the other way and skips null arguments.
        entity.warehouseDocumentId = warehouseDocumentId
        // A fresh id is assigned on every call and replaces any id set by create. Because the
        // upsert below is keyed by this id, each call targets a new record id.
        entity._id = EntityId()

        entity.productId = productId
        entity.productName = productName
        entity.productVatPercentage = productVatPercentage
        entity.productVatAmount = productVatAmount
        entity.nonVatAmount = nonVatAmount
        entity.measuringUnitId = measuringUnitId
        entity.measuringUnitName = measuringUnitName
        entity.quantity = quantity
        entity.stockQuantity = stockQuantity
        entity.netCostPrice = netCostPrice
        entity.grossCostPrice = grossCostPrice
        entity.netSellingPrice = netSellingPrice
        entity.grossSellingPrice = grossSellingPrice
        entity.discountPercentage = discountPercentage
        entity.discountAmount = discountAmount
        entity.marginPercentage = marginPercentage
        entity.marginAmount = marginAmount
        entity.inputVatPercentageRate = inputVatPercentageRate
        entity.inputVatAmount = inputVatAmount
        entity.linkedItemId = linkedItemId
        entity.updated = updated
        entity.ingredients = ingredients
        entity.isTransformationSource = isTransformationSource
        entity.transformationId = transformationId

        // The caller's looper is captured before switching threads, so the completion can return
        // to it. A caller thread with no looper falls back to the main looper.
        val looper = Looper.myLooper() ?: Looper.getMainLooper()
        // The entity is fully mutated before posting, so the background block reads the final
        // values. @Synchronized covers only the checks and field assignments; the storage write
        // runs after add has returned.
        Handler(handlerThread.looper).post {
            model.warehouseSyncService.withTransaction { transaction ->
                entity._id?.let { documentId ->
                    WarehouseDocumentItemAdapter().withUpsertor(transaction, documentId) { documentUpsertor ->
                        MongoDBManager.awaitNoReaders()

                        // The storage write waits until awaitNoReaders returns, and the upsertor
                        // is keyed by the id assigned above.
                        WarehouseDocumentItemAdapter().save(
                            upsertor = documentUpsertor,
                            entity = entity
                        )
                        // execute comes last so the upsert carries everything that save wrote to
                        // the upsertor.
                        documentUpsertor.execute()
                    }
                }

                // The completion is registered outside the id block and fires only when the
                // transaction completes. Its error argument is always null on this path.
                transaction.onComplete {
                    Handler(looper).post {
                        completion(entity, null)
                    }
                }
            }

        }
    }

    /**
     * Null arguments mean "leave unchanged", so update cannot clear a field. The passed entity
     * object is never modified here, so the completion hands back the entity with its old values.
     * Unlike add, this method is not synchronized.
     */
    fun update(
        entity: WarehouseDocumentItemEntity,
        productId: EntityId? = null,
        productName: String? = null,
        productVatPercentage: BigDecimal? = null,
        productVatAmount: BigDecimal? = null,
        nonVatAmount: BigDecimal? = null,
        measuringUnitId: String? = null,
        measuringUnitName: String? = null,
        quantity: BigDecimal? = null,
        stockQuantity: BigDecimal? = null,
        netCostPrice: BigDecimal? = null,
        grossCostPrice: BigDecimal? = null,
        netSellingPrice: BigDecimal? = null,
        grossSellingPrice: BigDecimal? = null,
        discountPercentage: BigDecimal? = null,
        discountAmount: BigDecimal? = null,
        marginPercentage: BigDecimal? = null,
        marginAmount: BigDecimal? = null,
        inputVatPercentageRate: BigDecimal? = null,
        inputVatAmount: BigDecimal? = null,
        linkedItemId: EntityId? = null,
        removed: Boolean? = null,
        updated: Boolean? = null,
        ingredients: HashMap<EntityId, BigDecimal>? = null,
        isTransformationSource: Boolean? = null,
        transformationId: String? = null,
        completion: (WarehouseDocumentItemEntity?, ECRError?) -> Unit = {_, _ ->}
    ) {
        // The type is resolved from the entity's own document id. An entity without one fails with
        // the permission error.
        val documentType: WarehouseDocumentType? =
            entity.warehouseDocumentId?.let {
                model.warehouseDocumentProvider.find(it)?.warehouseDocumentType
            }

        documentType ?: run {
            completion(
                null,
                WarehouseDocumentError(model.baseContext.resources.getString(R.string.error_user_doesnt_have_permission)))
            return
        }

        val permission: AppPermission = AppPermission.matchWarehouseDocumentWithAppPermission(documentType, false)
            ?: run {
                completion(
                    null,
                    WarehouseDocumentError(model.baseContext.resources.getString(R.string.error_user_doesnt_have_permission)))
                return
            }

        if (!model.userService.currentUserHasPermission(permission)) {
            completion(
                null,
                WarehouseDocumentError(model.baseContext.resources.getString(R.string.error_user_doesnt_have_permission)))
            return
        }

        // Same looper capture as in add: the caller's looper, or the main looper when there is
        // none.
        val looper = Looper.myLooper() ?: Looper.getMainLooper()
        Handler(handlerThread.looper).post {

            model.warehouseSyncService.withTransaction { transaction ->
                entity._id?.let { id ->
                    WarehouseDocumentItemAdapter().withUpsertor(transaction, id) { documentUpsertor ->
                        productId?.let { WarehouseDocumentItemAdapter().setProductId(documentUpsertor, it) }
                        // Each non-null argument adds exactly one setter call. For example,
                        // update(entity, quantity = 5) writes only quantity, plus whatever
                        // updateSource writes.
                        productName?.let { WarehouseDocumentItemAdapter().setProductName(documentUpsertor, it) }
                        productVatPercentage?.let { WarehouseDocumentItemAdapter().setProductVatPercentage(documentUpsertor, it) }
                        productVatAmount?.let { WarehouseDocumentItemAdapter().setProductVatAmount(documentUpsertor, it) }
                        nonVatAmount?.let { WarehouseDocumentItemAdapter().setNonVatAmount(documentUpsertor, it) }
                        measuringUnitId?.let { WarehouseDocumentItemAdapter().setMeasuringUnitId(documentUpsertor, it) }
                        measuringUnitName?.let { WarehouseDocumentItemAdapter().setMeasuringUnitName(documentUpsertor, it) }
                        quantity?.let { WarehouseDocumentItemAdapter().setQuantity(documentUpsertor, it) }
                        stockQuantity?.let { WarehouseDocumentItemAdapter().setStockQuantity(documentUpsertor, it) }
                        netCostPrice?.let { WarehouseDocumentItemAdapter().setNetCostPrice(documentUpsertor, it) }
                        grossCostPrice?.let { WarehouseDocumentItemAdapter().setGrossCostPrice(documentUpsertor, it) }
                        netSellingPrice?.let { WarehouseDocumentItemAdapter().setNetSellingPrice(documentUpsertor, it) }
                        grossSellingPrice?.let { WarehouseDocumentItemAdapter().setGrossSellingPrice(documentUpsertor, it) }
                        discountPercentage?.let { WarehouseDocumentItemAdapter().setDiscountPercentage(documentUpsertor, it) }
                        discountAmount?.let { WarehouseDocumentItemAdapter().setDiscountAmount(documentUpsertor, it) }
                        marginPercentage?.let { WarehouseDocumentItemAdapter().setMarginPercentage(documentUpsertor, it) }
                        marginAmount?.let { WarehouseDocumentItemAdapter().setMarginAmount(documentUpsertor, it) }
                        inputVatPercentageRate?.let { WarehouseDocumentItemAdapter().setInputVatPercentageRate(documentUpsertor, it) }
                        inputVatAmount?.let { WarehouseDocumentItemAdapter().setInputVatAmount(documentUpsertor, it) }
                        linkedItemId?.let { WarehouseDocumentItemAdapter().setLinkedItemId(documentUpsertor, it) }
                        removed?.let { WarehouseDocumentItemAdapter().setRemoved(documentUpsertor, it) }
                        updated?.let { WarehouseDocumentItemAdapter().setUpdated(documentUpsertor, it) }
                        ingredients?.let { WarehouseDocumentItemAdapter().setIngredients(documentUpsertor, it) }
                        isTransformationSource?.let { WarehouseDocumentItemAdapter().setIsTransformationSource(documentUpsertor, it) }
                        transformationId?.let { WarehouseDocumentItemAdapter().setTransformationId(documentUpsertor, it) }

                        // updateSource runs after all the setters and before execute, so it is
                        // part of the same upsert.
                        WarehouseDocumentItemAdapter().updateSource(documentUpsertor)
                        documentUpsertor.execute()
                    }


                    // The completion is registered inside the id block. If entity._id is null,
                    // nothing is written and the completion is never called.
                    transaction.onComplete {
                        Handler(looper).post {
                            completion(
                                entity,
                                null
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds the item in memory and calls the completion synchronously. It checks no permission
     * and touches no storage, so the item exists only once it is passed to add or update.
     */
    fun create(warehouseDocumentId: EntityId, completion: (WarehouseDocumentItemEntity) -> Unit) {
        val item = WarehouseDocumentItemEntity(warehouseDocumentId = warehouseDocumentId)
        item._id = EntityId()
        completion(item)
    }

    //DELETE
    fun deleteWarehouseDocumentItem(
        entity: WarehouseDocumentItemEntity,
        documentType: WarehouseDocumentType,
        completion: (Boolean) -> Unit = {}
    ) {
        // The document type comes from the caller rather than being looked up. A missing mapping
        // or a denied permission reports false synchronously.
        val permission: AppPermission? = AppPermission.matchWarehouseDocumentWithAppPermission(documentType, false)
        if (permission == null || !model.userService.currentUserHasPermission(permission)) {
            completion(false)
            return
        }

        val looper = Looper.myLooper() ?: Looper.getMainLooper()
        Handler(handlerThread.looper).post {
            model.warehouseSyncService.withTransaction { transaction ->
                entity._id?.let { id ->
                    WarehouseDocumentItemAdapter().withUpsertor(transaction,id) { documentUpsertor ->
                        WarehouseDocumentItemAdapter().setRemoved(documentUpsertor, true)
                        // The record is marked removed through the same upsert path rather than
                        // deleted, and updateSource runs before execute just as in update.
                        WarehouseDocumentItemAdapter().updateSource(documentUpsertor)
                        documentUpsertor.execute()
                    }
                    // As in update, a null entity._id skips both the write and the completion, so
                    // the caller is never called back.
                    transaction.onComplete {
                        Handler(looper).post {
                            completion(true)
                        }
                    }
                }
            }
        }
    }

    companion object {
        const val TAG = "WarehouseDocumentItemProvider"
    }
}
