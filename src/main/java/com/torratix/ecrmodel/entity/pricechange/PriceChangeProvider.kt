/*
 * Records product price changes. Each write first checks that the current user may create or edit
 * products, then runs on a private background thread inside a warehouse sync transaction, and
 * reports back through a completion callback on the caller's looper. Creating saves a whole new
 * entity with a fresh id. Updating writes only the fields whose arguments are non-null, through
 * the per-field setters, into a MongoDBUpsertor keyed by the entity's id. Lookups through find are
 * synchronous and run on the calling thread.
 */
package com.torratix.ecrmodel.entity.pricechange

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper

import com.torratix.ecrmodel.ECRError
import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.Provider
import com.torratix.ecrmodel.R
import com.torratix.ecrmodel.storage.MongoDBManager
import com.torratix.ecrmodel.storage.MongoDBUpsertor
import com.torratix.ecrmodel.user.AppPermission
import com.torratix.ecrmodel.user.PriceChangeError

import java.math.BigDecimal
import java.util.Date

/* ktlint-disable curly-spacing */
class PriceChangeProvider(model: Model) : Provider(model) {

    /**
     * Every write is posted to this one thread's looper, so posted writes start one at a time in
     * the order they were posted.
     */
    private val handlerThread = HandlerThread("PRICE_CHANGE_PROVIDER_HANDLER_THREAD")

    init {
        // Started once at construction so that its looper exists before any write posts to it.
        handlerThread.start()
    }

    /**
     * Reads synchronously on the caller's thread, with no permission check.
     */
    fun find(priceChangeId: EntityId): PriceChangeEntity? {
        return PriceChangeAdapter().find(priceChangeId)
    }

    @Suppress("LongParameterList")
    fun addPriceChange(
        productId: EntityId? = null,
        warehouseDocumentId: EntityId? = null,
        oldBuyingPrice: BigDecimal? = null,
        newBuyingPrice: BigDecimal? = null,
        oldSellingPrice: BigDecimal? = null,
        newSellingPrice: BigDecimal? = null,
        oldBuyingCurrency: String? = null,
        oldSellingCurrency: String? = null,
        newBuyingCurrency: String? = null,
        newSellingCurrency: String? = null,
        isFromOrder: Boolean? = null,
        completion: (PriceChangeEntity?, ECRError?) -> Unit
    ) {
        // On a missing permission the completion runs immediately on the calling thread, before
        // any thread hop, with a null entity and the error.
        if (!model.userService.currentUserHasPermission(AppPermission.CREATE_EDIT_PRODUCT)) {
            completion(
                null,
                PriceChangeError(model.baseContext.resources.getString(R.string.error_user_doesnt_have_permission))
            )
            return
        }

        // The entity is built on the caller's thread; null arguments stay null on it, because
        // nothing is skipped here as it is in the update.
        val entity = PriceChangeEntity()
        entity._id = EntityId()
        entity.productId = productId
        entity.warehouseDocumentId = warehouseDocumentId
        entity.oldBuyingPrice = oldBuyingPrice
        entity.newBuyingPrice = newBuyingPrice
        entity.oldSellingPrice = oldSellingPrice
        entity.newSellingPrice = newSellingPrice
        entity.oldSellingCurrency = oldSellingCurrency
        entity.oldBuyingCurrency = oldBuyingCurrency
        entity.newSellingCurrency = newSellingCurrency
        entity.newBuyingCurrency = newBuyingCurrency
        entity.isFromOrder = isFromOrder
        // The timestamp is taken when the call is made, not when the queued write runs.
        entity.createdAt = Date()

        // Captures the caller's looper so the completion returns to the calling thread; a thread
        // without a looper gets its completion on the main thread.
        val looper = Looper.myLooper()
        val origLooper = looper ?: Looper.getMainLooper()

        Handler(handlerThread.looper).post {
            // The save and the completion are tied to this transaction, and the completion is only
            // posted once it finishes.
            model.warehouseSyncService.withTransaction { transaction ->

                entity._id?.let { entityId ->
                    PriceChangeAdapter().withUpsertor(transaction, entityId) { upsertor ->
                        MongoDBManager.awaitNoReaders()
                        // Runs only after MongoDBManager reports that no readers are active.
                        PriceChangeAdapter().save(upsertor, entity)
                        upsertor.execute()
                    }
                }

                // The completion always receives the entity with a null error; it is posted back
                // to the looper captured before the thread hop.
                transaction.onComplete {
                    Handler(origLooper).post {
                        completion(entity, null)
                    }
                }
            }
        }
    }

    @Suppress("LongParameterList")
    fun updatePriceChange(
        entity: PriceChangeEntity,
        productId: EntityId? = null,
        warehouseDocumentId: EntityId? = null,
        oldBuyingPrice: BigDecimal? = null,
        newBuyingPrice: BigDecimal? = null,
        oldSellingPrice: BigDecimal? = null,
        newSellingPrice: BigDecimal? = null,
        oldBuyingCurrency: String? = null,
        oldSellingCurrency: String? = null,
        newBuyingCurrency: String? = null,
        newSellingCurrency: String? = null,
        isFromOrder: Boolean? = null,
        completion: (PriceChangeEntity?, ECRError?) -> Unit
    ) {
        if (!model.userService.currentUserHasPermission(AppPermission.CREATE_EDIT_PRODUCT)) {
            completion(
                null,
                PriceChangeError(model.baseContext.resources.getString(R.string.error_user_doesnt_have_permission))
            )
            return
        }

        val looper = Looper.myLooper()
        val origLooper = looper ?: Looper.getMainLooper()

        // Same threading as addPriceChange, but the passed entity is never modified. For example,
        // updatePriceChange(entity, newSellingPrice = 12.50) stores only newSellingPrice, yet the
        // completion gets back the same object with its previous newSellingPrice.
        Handler(handlerThread.looper).post {
            model.warehouseSyncService.withTransaction { transaction ->

                entity._id?.let { entityId ->
                    PriceChangeAdapter().withUpsertor(transaction, entityId) { upsertor ->
                        productId?.let { productId -> setProductId(upsertor, productId) }
                        // A null argument means "leave unchanged", so this method cannot clear a
                        // stored field back to null.
                        warehouseDocumentId?.let { warehouseDocumentId ->
                            setWarehouseDocumentId(upsertor, warehouseDocumentId)
                        }
                        oldBuyingPrice?.let { oldBuyingPrice -> setOldBuyingPrice(upsertor, oldBuyingPrice) }
                        newBuyingPrice?.let { newBuyingPrice -> setNewBuyingPrice(upsertor, newBuyingPrice) }
                        oldSellingPrice?.let { oldSellingPrice -> setOldSellingPrice(upsertor, oldSellingPrice) }
                        newSellingPrice?.let { newSellingPrice -> setNewSellingPrice(upsertor, newSellingPrice) }
                        oldSellingCurrency?.let { oldSellingCurrency -> setOldSellingCurrency(upsertor, oldSellingCurrency) }
                        oldBuyingCurrency?.let { oldBuyingCurrency -> setOldBuyingCurrency(upsertor, oldBuyingCurrency) }
                        newSellingCurrency?.let { newSellingCurrency -> setNewSellingCurrency(upsertor, newSellingCurrency) }
                        newBuyingCurrency?.let { newBuyingCurrency -> setNewBuyingCurrency(upsertor, newBuyingCurrency) }
                        isFromOrder?.let { isFromOrder -> setIsFromOrder(upsertor, isFromOrder) }
                        // Runs once, after all requested fields have been set, so every change
                        // goes out in a single upsert for this id.
                        upsertor.execute()
                    }
                }

                transaction.onComplete {
                    Handler(origLooper).post {
                        completion(entity, null)
                    }
                }
            }
        }
    }

    /**
     * Keys come from property references, so renaming a PriceChangeEntity property also renames
     * the stored key. Ids are stored in byte array form.
     */
    fun setProductId(upsertor: MongoDBUpsertor, productId: EntityId) {
        upsertor.set(PriceChangeEntity::productId.name, productId.toByteArray())
    }

    fun setWarehouseDocumentId(upsertor: MongoDBUpsertor, warehouseDocumentId: EntityId) {
        // Like the product id, the warehouse document id is stored as its byte array form.
        upsertor.set(PriceChangeEntity::warehouseDocumentId.name, warehouseDocumentId.toByteArray())
    }

    /**
     * Prices are handed to the upsertor as BigDecimal values without rounding or scaling.
     */
    fun setOldBuyingPrice(upsertor: MongoDBUpsertor, oldBuyingPrice: BigDecimal) {
        upsertor.set(PriceChangeEntity::oldBuyingPrice.name, oldBuyingPrice)
    }

    fun setNewBuyingPrice(upsertor: MongoDBUpsertor, newBuyingPrice: BigDecimal) {
        upsertor.set(PriceChangeEntity::newBuyingPrice.name, newBuyingPrice)
    }

    fun setOldSellingPrice(upsertor: MongoDBUpsertor, oldSellingPrice: BigDecimal) {
        upsertor.set(PriceChangeEntity::oldSellingPrice.name, oldSellingPrice)
    }

    fun setNewSellingPrice(upsertor: MongoDBUpsertor, newSellingPrice: BigDecimal) {
        upsertor.set(PriceChangeEntity::newSellingPrice.name, newSellingPrice)
    }

    /**
     * Currency strings are stored as given, with no check of their format.
     */
    fun setOldSellingCurrency(upsertor: MongoDBUpsertor, oldSellingCurrency: String) {
        upsertor.set(PriceChangeEntity::oldSellingCurrency.name, oldSellingCurrency)
    }

    fun setOldBuyingCurrency(upsertor: MongoDBUpsertor, oldBuyingCurrency: String) {
        upsertor.set(PriceChangeEntity::oldBuyingCurrency.name, oldBuyingCurrency)
    }

    fun setNewSellingCurrency(upsertor: MongoDBUpsertor, newSellingCurrency: String) {
        upsertor.set(PriceChangeEntity::newSellingCurrency.name, newSellingCurrency)
    }

    fun setNewBuyingCurrency(upsertor: MongoDBUpsertor, newBuyingCurrency: String) {
        upsertor.set(PriceChangeEntity::newBuyingCurrency.name, newBuyingCurrency)
    }

    fun setIsFromOrder(upsertor: MongoDBUpsertor, isFromOrder: Boolean) {
        // Unlike the other setters, this key is a literal string, so it must be kept in step with
        // the isFromOrder property by hand.
        upsertor.set("isFromOrder", isFromOrder)
    }
}
