/*
 * Reads and writes stock records through StockAdapter, keeping database work off the calling
 * thread for most operations. getAll, find, add and update queue their work on one private
 * HandlerThread, and the getters use model.handler. Each of these captures the caller's looper
 * first and posts the completion back to it. Writes go through a warehouseSyncService transaction
 * and an upsertor for one record id, and completion is reported only from transaction.onComplete.
 * updateStockAmount and editStockAmount run on the calling thread and record lastStockUpdateTime,
 * which checkIsStockUpdated compares against.
 */
package com.torratix.ecrmodel.entity.stock

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import com.torratix.ecrmodel.ECRError
import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.Provider
import com.torratix.ecrmodel.storage.MongoDBManager
import com.torratix.ecrmodel.user.StockError
import java.math.BigDecimal
import org.bson.Document

class StockProvider (model: Model): Provider(model) {

    companion object {
        const val TAG = "StockProvider"
        /**
         * Starts at Long.MIN_VALUE, so checkIsStockUpdated returns false for every argument until
         * an amount change completes. It is set only inside the completion callbacks of
         * updateStockAmount and editStockAmount.
         */
        internal var lastStockUpdateTime: Long = Long.MIN_VALUE

        /**
         * Uses strict greater-than, so passing the exact stored time returns false.
         */
        fun checkIsStockUpdated(timeToCompare: Long) = lastStockUpdateTime > timeToCompare
    }

    /**
     * One thread serves this provider, so tasks posted by getAll, find, add, update and
     * editStockAmount's completion run one at a time, in the order they were posted.
     */
    private val handlerThread = HandlerThread("STOCK_PROVIDER_HANDLER_THREAD").apply {
        start()
    }

    fun getAll(completion: (List<StockEntity>)-> Unit) {
        // Taken before hopping threads so the completion runs on the caller's thread. A caller
        // without a looper is answered on the main thread instead.
        val mainHandler = Looper.myLooper()?.let { Handler(it) } ?: Handler(Looper.getMainLooper())

        val thread = Handler(handlerThread.looper)
        thread.post {
            val stocksAll = StockAdapter().getAllStocks()
            // The result is copied with toList before it crosses back to the caller's thread.
            mainHandler.post { completion(stocksAll.toList()) }
        }
    }

    fun find(filter: Document? = null, sort: Document? = null, skip: Int? = null, limit: Int? = null, completion: (List<StockEntity>)-> Unit) {
        val mainHandler = Looper.myLooper()?.let { Handler(it) } ?: Handler(Looper.getMainLooper())

        val thread = Handler(handlerThread.looper)
        thread.post {
            val stocksAll = StockAdapter().find(filter, sort, skip, limit).toList()
            mainHandler.post { completion(stocksAll) }
        }
    }

    @Synchronized fun add(productId: EntityId, warehouseId: EntityId, amount: BigDecimal, isStockTracked: Boolean?, minimum: BigDecimal?, completion: (StockEntity?, ECRError?) -> Unit) {
        val newStock = StockEntity().apply {
            // The id is generated here so the upsertor can target it and the completion can return
            // the same entity that was saved.
            _id = EntityId()
            this.productId = productId
            this.warehouseId = warehouseId
            this.amount = amount
            this.isStockTracked = isStockTracked
            this.minimum = minimum
        }

        val mainHandler = Looper.myLooper()?.let { Handler(it) } ?: Handler(Looper.getMainLooper())
        val thread = Handler(handlerThread.looper)
        thread.post {
            model.warehouseSyncService.withTransaction { transaction ->
                newStock._id?.let { upsertId ->
                    StockAdapter().withUpsertor(transaction, upsertId) { upsertor ->
                        MongoDBManager.awaitNoReaders()
                        StockAdapter().save(upsertor, newStock)
                        upsertor.execute()
                    }
                }
                // Completion waits for the whole transaction, not just upsertor.execute(). The
                // error argument is always null.
                transaction.onComplete {
                    mainHandler.post {
                        completion(newStock, null)
                    }
                }
            }
        }
    }

    /**
     * Only non-null arguments are written, except minimum, where null removes the stored minimum.
     * The amount cannot be changed here. The same entity instance is passed back to the
     * completion, and these writes do not modify it.
     */
    fun update(entity: StockEntity, productId: EntityId? = null, warehouseId: EntityId? = null, isStockTracked: Boolean? = null, minimum: BigDecimal? = null, completion: (StockEntity?, ECRError?) -> Unit) {
        val mainHandler = Looper.myLooper()?.let { Handler(it) } ?: Handler(Looper.getMainLooper())
        val thread = Handler(handlerThread.looper)
        thread.post {

            model.warehouseSyncService.withTransaction { transaction ->
                entity._id?.let { upsertId ->
                    StockAdapter().withUpsertor(transaction, upsertId) { upsertor ->
                        productId?.let {
                            StockAdapter().setProductId(upsertor, it)
                        }

                        warehouseId?.let {
                            StockAdapter().setWarehouseId(upsertor, it)
                        }

                        isStockTracked?.let {
                            StockAdapter().setIsStockTracked(upsertor, it)
                        }

                        // Omitting minimum is therefore not a no-op: it clears the minimum field
                        // on the record.
                        minimum?.let {
                            StockAdapter().setMinimum(upsertor, it)
                        } ?: StockAdapter().unsetMinimum(upsertor)

                        StockAdapter().updateSource(upsertor)

                        upsertor.execute()
                    }

                    // This is registered only when the entity has an id. For an entity whose _id
                    // is null, nothing is written and the completion is never called.
                    transaction.onComplete {
                        mainHandler.post {
                            completion(entity, null)
                        }
                    }
                }
            }

        }
    }

    //region Getters

    fun getStock(stockId: EntityId, completion: ((stock: StockEntity?, error: ECRError?) -> Unit)?) {
        val mainHandler = Looper.myLooper()?.let { Handler(it) } ?: Handler(Looper.getMainLooper())
        // Runs on model.handler rather than handlerThread, so these reads are not ordered with
        // writes queued by add or update.
        model.handler.post {
            // The error argument is always null. A missing record arrives as a null stock.
            val stock = StockAdapter().findStock(stockId)
            mainHandler.post {
                completion?.let {
                    it(stock, null)
                }
            }
        }
    }

    fun getStockByProductId(productId: EntityId, completion: ((stock: StockEntity?) -> Unit)?) {
        val mainHandler = Looper.myLooper()?.let { Handler(it) } ?: Handler(Looper.getMainLooper())
        model.handler.post {
            val stock = StockAdapter().findStockByProductId(productId)
            mainHandler.post {
                completion?.let {
                    it(stock)
                }
            }
        }
    }

    fun getStocksByProductsIds(productIds: List<EntityId>, completion: ((stocksList: List<StockEntity>) -> Unit)?) {
        val mainHandler = Looper.myLooper()?.let { Handler(it) } ?: Handler(Looper.getMainLooper())
        model.handler.post {
            val stockList = mutableListOf<StockEntity>()

            // Performs one lookup per id and drops ids that have no stock. The result can
            // therefore be shorter than the input; it keeps input order, and duplicate ids yield
            // duplicate entries.
            productIds.forEach { productId ->
                val stock = StockAdapter().findStockByProductId(productId)
                stock?.let { st ->
                    stockList.add(st)
                }
            }

            mainHandler.post {
                completion?.let {
                    it(stockList)
                }
            }
        }
    }

    //endregion

    //region Update stock amount

    fun updateStockAmount(productId: EntityId, differenceAmount: BigDecimal? = BigDecimal.ZERO, completion: (stock: StockEntity?, error: StockError?) -> Unit) {
        // Runs synchronously on the caller's thread. A missing record gets a StockError right
        // away. A record with isStockTracked == false gets (null, null), while a null flag counts
        // as tracked.
        val stock = StockAdapter().findStockByProductId(productId)

        if(stock == null) {
            completion(null, StockError("Can't update stock on non existing record."))
            return
        } else if (stock.isStockTracked == false) {
            completion(null, null)
            return
        }

        model.warehouseSyncService.withTransaction { transaction ->
            stock._id?.let { upsertId ->
                StockAdapter().withUpsertor(transaction, upsertId) { upsertor ->
                    differenceAmount?.let { amount ->
                        StockAdapter().addAmount(upsertor, amount)
                        upsertor.execute()
                    }
                }
            }

            // The completion is called directly from the transaction callback, with no handler
            // hop, unlike editStockAmount.
            transaction.onComplete {
                lastStockUpdateTime = System.currentTimeMillis()

                completion(stock, null)
            }
        }
    }

    fun editStockAmount(productId: EntityId, previousAmount: BigDecimal?, newAmount: BigDecimal?, completion: (stock: StockEntity?, error: StockError?) -> Unit) {
        val stock = StockAdapter().findStockByProductId(productId)

        if(stock == null) {
            completion(null, StockError("Can't update stock on non existing record."))
            return
        } else if (stock.isStockTracked == false) {
            completion(null, null)
            return
        }

        // When both amounts are null, the method returns without ever calling completion.
        if (newAmount == null && previousAmount == null) {

            return
        }

        model.warehouseSyncService.withTransaction { transaction ->
            stock._id?.let { upsertId ->
                StockAdapter().withUpsertor(transaction, upsertId) { upsertor ->
                    val difference = newAmount?.subtract(previousAmount ?: BigDecimal.ZERO) ?: BigDecimal.ZERO

                    difference?.let { amount ->
                        StockAdapter().addAmount(upsertor, amount)
                        upsertor.execute()
                    }
                }
            }

            transaction.onComplete {
                lastStockUpdateTime = System.currentTimeMillis()

                // The completion is posted to handlerThread, not to the caller's looper, so
                // callers must switch threads themselves before touching UI.
                val thread = Handler(handlerThread.looper)
                thread.post {
                    completion(stock, null)
                }
            }
        }
    }

    //endregion
}
