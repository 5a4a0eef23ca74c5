/*
 * Manages warehouse records for the model. Queries and most writes run on a dedicated
 * HandlerThread, and their callbacks are posted back to the caller's looper, or to the main looper
 * if the caller has none. The add, update and delete methods check the WRITE_WAREHOUSE permission
 * first. They then validate on the background thread and write through an upsertor inside a
 * warehouseSyncService transaction. Success is reported from the transaction's onComplete. The
 * default warehouse is created synchronously, under the instance lock.
 */
package com.torratix.ecrmodel.entity.warehouse

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import com.torratix.ecrmodel.ECRError
import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.Provider
import com.torratix.ecrmodel.R
import com.torratix.ecrmodel.storage.MongoDBManager
import com.torratix.ecrmodel.user.WarehouseError
import java.util.Date
import java.util.Locale
import org.bson.Document

class WarehouseProvider(model: Model): Provider(model) {
    //
    // Properties
    //

    companion object {

        const val TAG = "WarehouseProvider"
        /**
         * validateName rejects longer names: a 30-character name passes and a 31-character one
         * fails.
         */
        const val WAREHOUSE_MAX_LENGTH = 30
    }

    //
    // Private properties
    //

    private val handlerThread: HandlerThread = HandlerThread("WAREHOUSE_PROVIDER_HANDLER_THREAD")

    //
    // Initializers
    //

    init {
        // HandlerThread only has a looper once started, so it is started here so that every
        // Handler(handlerThread.looper) below can be built.
        handlerThread.start()
    }

    //
    // Queries
    //

    fun getAll(completion: (List<WarehouseEntity>) -> Unit) {
        // Captures the calling thread's looper so the completion runs there; threads without a
        // looper get the main looper instead.
        val origLooper = Looper.myLooper() ?: Looper.getMainLooper()
        Handler(handlerThread.looper).post {
            val adapter = WarehouseAdapter()
            val sequence: Sequence<WarehouseEntity> = adapter.findAllWarehouses()
            // toList runs inside the callback post, so any iteration the sequence defers happens
            // on the caller's looper, not on the handler thread.
            Handler(origLooper).post { completion(sequence.toList()) }
        }
    }

    fun find(filter: Document? = null, sort: Document? = null, skip: Int? = null, limit: Int? = null,
             completion: (List<WarehouseEntity>) -> Unit) {
        val origLooper = Looper.myLooper() ?: Looper.getMainLooper()
        Handler(handlerThread.looper).post {
            // Unlike getAll, the list is built on the handler thread before posting, and the
            // arguments go to the adapter unchanged.
            val list = WarehouseAdapter().find(filter, sort, skip, limit).toList()
            Handler(origLooper).post {
                completion(list)
            }
        }
    }

    //
    // Mutators
    //

    @Synchronized
    fun addDefaultWarehouse(): WarehouseEntity {
        // Runs synchronously on the calling thread and takes its name from the localized
        // default_warehouse string.
        val warehouse = WarehouseEntity()
        warehouse._id = EntityId()
        warehouse.default = true
        warehouse.name = model.applicationContext.getString(R.string.default_warehouse)
        warehouse.createdAt = Date()
        // When warehouseSyncService is null, nothing is written, but the new entity is still
        // returned.
        model.warehouseSyncService?.withTransaction { transaction ->
            warehouse._id?.let { w_id ->
                WarehouseAdapter().withUpsertor(transaction, w_id) {
                    // Blocks until MongoDBManager reports no readers before saving the document;
                    // execute then applies the upsert.
                    MongoDBManager.awaitNoReaders()
                    WarehouseAdapter().save(it, warehouse)
                    it.execute()
                }
            }
        }
        return warehouse
    }

    @Synchronized
    fun add(name: String, completion: (warehouse: WarehouseEntity?, err: ECRError?) -> Unit) {

        // The permission check happens before anything is posted, so a denial calls completion
        // synchronously on the caller's thread.
        if(!model.userService.currentUserHasPermission("WRITE_WAREHOUSE"))
            return completion(null, WarehouseError(model.baseContext.resources.getString(R.string.error_user_doesnt_have_permission)))

        val warehouse = WarehouseEntity()
        warehouse._id = EntityId()
        warehouse.name = name
        warehouse.deleted = false
        warehouse.default = false
        warehouse.createdAt = Date()
        val origLooper = Looper.myLooper() ?: Looper.getMainLooper()
        // Validation runs here because isDuplicateName queries the database synchronously.
        Handler(handlerThread.looper).post {
            // name validation
            validateName(name)?.let { err -> Handler(origLooper).post {completion(null, err)}; return@post }
            model.warehouseSyncService?.withTransaction { transaction ->
                warehouse._id?.let { w_id ->
                    WarehouseAdapter().withUpsertor(transaction, w_id) {
                        MongoDBManager.awaitNoReaders()
                        WarehouseAdapter().save(it, warehouse)
                        it.execute()
                    }
                }
                // Success is reported only after the transaction completes, and the callback is
                // posted back to the caller's looper.
                transaction.onComplete {
                    Handler(origLooper).post {
                        completion(warehouse, null)
                    }
                }
            }
        }
    }

    fun update(warehouse: WarehouseEntity, name: String?=null, default: Boolean?=null,
               completion: (warehouse: WarehouseEntity?, err: ECRError?) -> Unit) {

        if(!model.userService.currentUserHasPermission("WRITE_WAREHOUSE"))
            return completion(null, WarehouseError(model.baseContext.resources.getString(R.string.error_user_doesnt_have_permission)))

        val origLooper = Looper.myLooper() ?: Looper.getMainLooper()
        Handler(handlerThread.looper).post {
            try {
                // This throws instead of returning an error, so the catch turns the exception into
                // the completion's error.
                validateEditedWarehouseName(name, warehouse)
            } catch(e: ECRError) {
                Handler(origLooper).post { completion(null, e)}
                return@post
            }
            model.warehouseSyncService?.withTransaction { session ->
                warehouse._id?.let { w_id ->
                    WarehouseAdapter().withUpsertor(session, w_id) {
                        // Only the fields passed as non-null are changed, but updateSource is
                        // called on every update.
                        name?.let { name -> WarehouseAdapter().setName(it, name) }
                        default?.let { default -> WarehouseAdapter().setDefault(it, default) }
                        WarehouseAdapter().updateSource(it)
                        it.execute()
                    }
                    session.onComplete {
                        // Completion receives the same entity instance the caller passed in.
                        Handler(origLooper).post { completion(warehouse, null) }
                    }
                }
            }
        }
    }

    /**
     * This is a soft delete that sets the deleted flag on the stored record; success is reported
     * as completion(null, null).
     */
    fun delete(_id: EntityId, completion: (warehouse: WarehouseEntity?, err: ECRError?) -> Unit) {

        if(!model.userService.currentUserHasPermission("WRITE_WAREHOUSE"))
            return completion(null, WarehouseError(model.baseContext.resources.getString(R.string.error_user_doesnt_have_permission)))

        val origLooper = Looper.myLooper() ?: Looper.getMainLooper()
        Handler(handlerThread.looper).post {
            model.warehouseSyncService?.withTransaction { transaction ->
                WarehouseAdapter().withUpsertor(transaction, _id) {
                    WarehouseAdapter().setDeleted(it, true)
                    WarehouseAdapter().updateSource(it)
                    it.execute()
                }
                transaction.onComplete { Handler(origLooper).post { completion(null, null) } }
            }
        }
    }

    //
    // Private class functions
    //

    private fun isDuplicateName(name: String): Boolean {
        // queried synchronously so the result is known before returning
        val filter = Document()
            .append("deleted", false)
            .append("name", Document().append("\$regex", "^" + Regex.escape(name) + "\$").append("\$options", "i"))
        // The name is anchored with ^ and $ and matched case-insensitively among non-deleted
        // records. For example, "main" matches a stored "Main" but not "Main 2".
        return WarehouseAdapter().find(filter).toList().isNotEmpty()
    }

    fun getWarehouseById(warehouseId: EntityId, completion: ((WarehouseEntity?, ECRError?) -> Unit)?) {
        val origLooper = Looper.myLooper() ?: Looper.getMainLooper()
        // This posts to model.handler rather than this provider's thread. The error argument is
        // always null.
        model.handler.post {
            val warehouse = WarehouseAdapter().findWarehouse(warehouseId)
            Handler(origLooper).post { completion?.invoke(warehouse, null) }
        }
    }

    @Synchronized
    fun createDefaultWarehouse(): WarehouseEntity? {
        // After adding, the default warehouse is re-read, so the returned entity is whatever
        // getDefaultWarehouse finds. Both methods lock the same instance monitor.
        var defaultWarehouse = getDefaultWarehouseOrNull()
        if(defaultWarehouse == null){
            addDefaultWarehouse()
            defaultWarehouse = getDefaultWarehouseOrNull()
        }
        return defaultWarehouse
    }

    @Synchronized
    fun getDefaultWarehouseOrNull(): WarehouseEntity? {
        return WarehouseAdapter().getDefaultWarehouse()
    }

    /**
     * Checks run in order: blank, stored duplicate, default name, then length. For example, " "
     * gives the empty-name error, and a unique 31-character name gives the too-long error.
     */
    fun validateName(name: String?) : ECRError? {

        val defaultWarehouseName = model.baseContext.resources.getString(R.string.default_warehouse)

        if(name.isNullOrBlank())
            return WarehouseError(model.baseContext.resources.getString(R.string.error_warehouse_name_empty))
        if(isDuplicateName(name))
            return WarehouseError(model.baseContext.resources.getString(R.string.error_warehouse_exists))
        // Unlike the duplicate query, this comparison is case-sensitive.
        if(name == defaultWarehouseName)
            return WarehouseError(model.baseContext.resources.getString(R.string.error_warehouse_exists))
        if(name.length > WAREHOUSE_MAX_LENGTH)
            return WarehouseError(model.baseContext.resources.getString(R.string.error_warehouse_name_too_long, WAREHOUSE_MAX_LENGTH))
        return null
    }

    fun validateEditedWarehouseName(name: String?, currentWarehouse: WarehouseEntity) {
        if (isEditedWarehouseNameDuplicated(name, currentWarehouse))
            throw WarehouseError(model.baseContext.resources.getString(R.string.error_warehouse_exists))
    }

    /**
     * Loads all warehouses and drops currentWarehouse using WarehouseEntity equality, so renaming
     * a warehouse to its own name is not a clash. The default name is compared case-sensitively. A
     * null name never matches anything, so it counts as not duplicated.
     */
    fun isEditedWarehouseNameDuplicated(name: String?, currentWarehouse: WarehouseEntity): Boolean {
        var isDuplicate = false
        val defaultWarehouseName = model.baseContext.resources.getString(R.string.default_warehouse)
        // remove current warehouse from check
        val warehouses = ArrayList<WarehouseEntity>()
        val adapter = WarehouseAdapter()
        val sequence: Sequence<WarehouseEntity> = adapter.findAllWarehouses()
        warehouses.addAll(sequence)
        warehouses.remove(currentWarehouse)
        // check for duplication
        isDuplicate = name.equals(defaultWarehouseName, ignoreCase = false)
        // Both sides are uppercased in the default locale, so "MAIN" clashes with another
        // warehouse named "main". The non-short-circuit or keeps scanning the list, but the result
        // is the same.
        warehouses.forEach { isDuplicate = isDuplicate or (it.name?.toUpperCase(Locale.getDefault()).equals(name?.toUpperCase(Locale.getDefault()), ignoreCase = false)) }
        return isDuplicate
    }
}
