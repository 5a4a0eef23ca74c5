/*
 * Replays recorded MongoDB operations and documents against the database reached through
 * MongoDBManager.db. Each operation's action document uses underscore keys (_set, _pushEach, _inc,
 * _unset, _pullIn), which are turned into MongoDB update operators. Removal operators go into one
 * update and set, push and increment operators into another, and the removal update runs first.
 * Operations are applied one by one with upsert by replayOperation and replayTransaction.
 * replayOperationsMigration and replayOperationsWithInsertMany group them per collection into bulk
 * writes, and replayData upserts a whole document.
 */
package com.torratix.ecrmodel.storage

import android.os.Build
import android.util.Log

import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.Service
import com.mongodb.MongoException
import com.mongodb.client.model.BulkWriteOptions
import com.mongodb.client.model.FindOneAndUpdateOptions
import com.mongodb.client.model.UpdateManyModel
import com.mongodb.client.model.UpdateOneModel
import com.mongodb.client.model.UpdateOptions
import com.mongodb.client.model.WriteModel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

import org.bson.Document
import org.bson.codecs.configuration.CodecConfigurationException

/**
 * Stateless apart from the Model handed to Service, so its methods can be called in any order.
 */
class StorageService(model: Model) : Service(model) {

    companion object {
        const val TAG = "StorageService"
        /**
         * Name of the audit log collection. The single and migration replay paths apply only
         * removal operators to it and skip $set, $push and $inc.
         */
        const val COLLECTION_AUDIT_LOG = "auditlog"
    }

    /**
     * Every operation is replayed even after one fails, and the result is false if any
     * replayOperation returned false. A RuntimeException for an empty collection or action is not
     * caught, so it stops the loop. When auditLog is true, one new MongoDBTransaction collects an
     * audit record for each operation that replays without a MongoException.
     */
    fun replayTransaction(transaction: MongoDBTransaction, auditLog: Boolean = false): Boolean {
        var status = true
        var auditLogTransaction: MongoDBTransaction? = null
        if (auditLog) {
            auditLogTransaction = MongoDBTransaction()
        }

        val operations = transaction.operations
        operations.forEach { operation ->
            if (!replayOperation(operation, auditLogTransaction)) {
                status = false
            }
        }

        return status
    }

    /**
     * Returns false only on a MongoException. A CodecConfigurationException is logged and still
     * counts as success.
     */
    fun replayOperation(operation: MongoDBOperation, auditLogTransaction: MongoDBTransaction? = null): Boolean {
        val collection = operation.collection
        val action = operation.action
        val pkey = operation.pkey
        var filter = operation.specificId
        val updateAllFilter = operation.customFilter

        // These precondition checks throw outside the MongoException handler, so they reach the
        // caller.
        if (collection.isEmpty()) {
            throw RuntimeException("No collection specified for the operation.")
        }
        if (action.isEmpty()) {
            throw RuntimeException("There is no action in the operation.")
        }

        // Removals are kept in a separate update so a field can be unset or pulled and then set
        // again in the same operation. MongoDB rejects one update document that touches the same
        // path in two operators.
        val specificActions = Document()
        val removeActions = Document()

        if (action.containsKey("_set")) {
            val actions = action["_set"]
            specificActions.put("\$set", actions)
        }
        // Example: {"_pushEach": {"items": [a, b]}} becomes {"$push": {"items": {"$each": [a,
        // b]}}}, appending both values. A value that is not a Document throws ClassCastException.
        if (action.containsKey("_pushEach")) {
            val actions = action["_pushEach"] as Document
            val pushEachDoc = Document()
            actions.keys.forEach { actionKey ->
                val pushParam = Document("\$each", actions[actionKey])
                pushEachDoc.append(actionKey, pushParam)
            }
            specificActions.put("\$push", pushEachDoc)
        }
        if (action.containsKey("_inc")) {
            val actions = action["_inc"]
            specificActions.put("\$inc", actions)
        }
        if (action.containsKey("_unset")) {
            val actions = action["_unset"]
            removeActions.put("\$unset", actions)
        }
        // Example: {"_pullIn": {"tags": [x, y]}} becomes {"$pull": {"tags": {"$in": [x, y]}}},
        // which removes every array element equal to x or y.
        if (action.containsKey("_pullIn")) {
            val actions = action["_pullIn"] as Document
            val pushEachDoc = Document()
            actions.keys.forEach { actionKey ->
                val pushParam = Document("\$in", actions[actionKey])
                pushEachDoc.append(actionKey, pushParam)
            }
            removeActions.put("\$pull", pushEachDoc)
        }

        try {
            val dbCollection = MongoDBManager.db.getCollection(collection)
            // With a custom filter, only its first key is used and the other keys are ignored.
            // Only the set, push and increment part is applied, to every matching document.
            // Removals and the audit record are skipped, and the result is true even if nothing
            // was written.
            if (updateAllFilter != null) {
                val updateAllFilterKey = updateAllFilter.keys.first()
                val updateAllFilterVal = updateAllFilter.getValue(updateAllFilterKey)
                val updateAllFilterDoc = Document(updateAllFilterKey, updateAllFilterVal)
                if (specificActions.size > 0) {
                    dbCollection.updateMany(updateAllFilterDoc, specificActions)
                }
                return true
            }

            // Without a specific filter, the document is matched by _id equal to pkey.
            if (filter == null) {
                filter = Document("_id", pkey)
            }

            val updateOptions = FindOneAndUpdateOptions()
            // Upsert creates the document when nothing matches, so replay works on an empty
            // collection.
            updateOptions.upsert(true)

            try {
                // Removals run before the other operators, so values set by this operation survive
                // them.
                if (removeActions.size > 0) {
                    dbCollection.findOneAndUpdate(filter, removeActions, updateOptions)
                }
                if (collection != COLLECTION_AUDIT_LOG && specificActions.size > 0) {
                    dbCollection.findOneAndUpdate(filter, specificActions, updateOptions)
                }
                if (auditLogTransaction != null) {
                    createAuditLogRecord(auditLogTransaction, operation)
                }
            } catch (e: CodecConfigurationException) {
                Log.w(TAG, "Skipping operation in transaction replay due to an error: $e")
            }
        } catch (e: MongoException) {
            Log.e(TAG, "Can't replay operation: $e")
            return false
        }

        return true
    }

    /**
     * Upserts the given document under pkey. For example, {_id: 5, name: "a"} with pkey 7 yields
     * filter {_id: 7}, {$set: {name: "a"}} and {$setOnInsert: {_id: 7}}, so the document's own _id
     * is ignored.
     */
    fun replayData(collection: String, pkey: Any, document: Document): Boolean {

        if (collection.isEmpty()) {
            throw RuntimeException("No collection specified for the operation.")
        }

        val actions = Document()

        var success = false
        try {
            val dbCollection = MongoDBManager.db.getCollection(collection)

            val filter = Document("_id", pkey)

            // The copy keeps the caller's document unchanged when _id is removed.
            val actionsData = Document(document)
            actionsData.remove("_id")

            // An empty $set is rejected by MongoDB, so a document holding only _id upserts with
            // $setOnInsert alone.
            if (!actionsData.isEmpty()) {
                actions.put("\$set", actionsData)
            }

            actions.put("\$setOnInsert", Document("_id", pkey))

            val replaceOptions = FindOneAndUpdateOptions().upsert(true)
            dbCollection.findOneAndUpdate(filter, actions, replaceOptions)
            success = true
        } catch (e: CodecConfigurationException) {
            Log.w(TAG, "Skipping operation in transaction replay due to an error: $e")
        } catch (e: MongoException) {
            Log.e(TAG, "Can't replay operation: $e")
        }

        // True only when findOneAndUpdate returned normally. Codec and Mongo errors are logged and
        // give false.
        return success
    }

    /**
     * Deletes every document with an empty filter but leaves the collection itself in place.
     */
    fun dropCollection(collection: String) {
        MongoDBManager.db.getCollection(collection).deleteMany(Document())
    }

    /**
     * Builds the same updates as replayOperation, but as write models grouped by collection, then
     * sends one bulk write per collection.
     */
    fun replayOperationsMigration(operations: List<MongoDBOperation>, auditLogTransaction: MongoDBTransaction? = null): Boolean {

        try {
            // Upsert matches replayOperation. Document validation is bypassed for these migration
            // writes.
            val writeOptions = UpdateOptions().upsert(true).bypassDocumentValidation(true)
            // Keyed by collection name. Order within one collection's list follows the input, but
            // collections are written in no fixed order.
            val batchOperations = hashMapOf<String, MutableList<WriteModel<Document>>>()

            operations.forEach { operation ->

                val collection = operation.collection
                val action = operation.action
                val pkey = operation.pkey
                var filter = operation.specificId
                val updateAllFilter = operation.customFilter

                // These exceptions are not MongoExceptions, so they escape the whole method.
                if (collection.isEmpty()) {
                    throw RuntimeException("No collection specified for the operation.")
                }
                if (action.isEmpty()) {
                    throw RuntimeException("There is no action in the operation.")
                }
                if (batchOperations.containsKey(collection) == false) {
                    batchOperations[collection] = arrayListOf()
                }

                val specificActions = Document()
                val removeActions = Document()

                if (action.containsKey("_set")) {
                    val actions = action["_set"]
                    specificActions.put("\$set", actions)
                }
                if (action.containsKey("_pushEach")) {
                    val actions = action["_pushEach"] as Document
                    val pushEachDoc = Document()
                    actions.keys.forEach { actionKey ->
                        val pushParam = Document("\$each", actions[actionKey])
                        pushEachDoc.append(actionKey, pushParam)
                    }
                    specificActions.put("\$push", pushEachDoc)
                }
                if (action.containsKey("_inc")) {
                    val actions = action["_inc"]
                    specificActions.put("\$inc", actions)
                }
                if (action.containsKey("_unset")) {
                    val actions = action["_unset"]
                    removeActions.put("\$unset", actions)
                }
                if (action.containsKey("_pullIn")) {
                    val actions = action["_pullIn"] as Document
                    val pushEachDoc = Document()

                    actions.keys.forEach { actionKey ->
                        val pushParam = Document("\$in", actions[actionKey])
                        pushEachDoc.append(actionKey, pushParam)
                    }

                    removeActions.put("\$pull", pushEachDoc)
                }

                try {
                    // A custom filter becomes an UpdateManyModel on its first key only, and any
                    // removal operators are dropped, as in replayOperation.
                    if (updateAllFilter != null) {
                        val updateAllFilterKey = updateAllFilter.keys.first()
                        val updateAllFilterVal = updateAllFilter.getValue(updateAllFilterKey)
                        val updateAllFilterDoc = Document(updateAllFilterKey, updateAllFilterVal)
                        if (specificActions.size > 0) {
                            UpdateManyModel<Document>(updateAllFilterDoc, specificActions, writeOptions).apply {
                                batchOperations[collection]?.add(this)
                            }
                        }
                    } else {
                        if (filter == null) {
                            filter = Document("_id", pkey)
                        }
                        try {
                            // The removal model is queued before the set model for the same
                            // filter. Bulk writes are ordered by default, so the removal is
                            // applied first.
                            if (removeActions.size > 0) {
                                UpdateOneModel<Document>(filter, removeActions, writeOptions).apply {
                                    batchOperations[collection]?.add(this)
                                }
                            }
                            if (collection != COLLECTION_AUDIT_LOG && specificActions.size > 0) {
                                UpdateOneModel<Document>(filter, specificActions, writeOptions).apply {
                                    batchOperations[collection]?.add(this)
                                }
                            }
                        } catch (e: CodecConfigurationException) {
                            Log.w(TAG, "Skipping operation in transaction replay due to an error: $e")
                        }
                    }
                } catch (e: MongoException) {
                    Log.e(TAG, "Can't replay operation: $e")
                }
            }

            // Below Android N, collections are written one after another. Otherwise each
            // collection's bulk write runs in its own coroutine on the IO dispatcher.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                for (batchOperation in batchOperations) {
                    val dbCollection = MongoDBManager.db.getCollection(batchOperation.key)
                    val document = batchOperation.value
                    val bulkWriteOptions = BulkWriteOptions().apply {
                        this.bypassDocumentValidation(true)
                    }
                    dbCollection.bulkWrite(document, bulkWriteOptions)
                }
            } else {
                // The bulk writes run in parallel and are awaited here, so any MongoException they
                // throw reaches the catch below.
                runBlocking(Dispatchers.IO) {
                    batchOperations.map { batchOperation ->
                        async {
                            val dbCollection = MongoDBManager.db.getCollection(batchOperation.key)
                            val document = batchOperation.value
                            val bulkWriteOptions = BulkWriteOptions().apply {
                                this.bypassDocumentValidation(true)
                            }
                            dbCollection.bulkWrite(document, bulkWriteOptions)
                        }
                    }.awaitAll()
                }
            }

        } catch (e: MongoException) {
            Log.e(TAG, "Can't replay operations: $e")
            return true
        }

        return true
    }

    /**
     * Batches only _set actions without a custom filter, one upserting UpdateOneModel each.
     * Operations with any other action keys or with a custom filter are not applied here.
     */
    fun replayOperationsWithInsertMany(operations: List<MongoDBOperation>, auditLogTransaction: MongoDBTransaction? = null): Boolean {
        try {
            // A LinkedHashMap keeps collections in the order each first appears, so bulk writes
            // follow that order.
            val batchInserts = LinkedHashMap<String, MutableList<WriteModel<Document>>>()

            for (operation in operations) {
                val collection = operation.collection
                val action = operation.action
                val pkey = operation.pkey
                var filter = operation.specificId
                val updateAllFilter = operation.customFilter

                if (collection.isEmpty()) {
                    throw RuntimeException("No collection specified for the operation.")
                }

                // Config items and settings are replayed one by one instead of batched
                if (collection == "configitems" || collection == "settings") {
                    replayOperation(operation)
                    continue
                }

                if (action.containsKey("_set") && updateAllFilter == null) {
                    if (filter == null) {
                        filter = Document("_id", pkey)
                    }
                    val actions = action["_set"]
                    val document = Document("\$set", actions)
                    UpdateOneModel<Document>(filter, document, UpdateOptions().upsert(true)).apply {
                        // getOrPut creates the collection's list on first use.
                        batchInserts.getOrPut(collection) { mutableListOf() }.add(this)
                    }
                }
            }

            for ((collectionName, writeModels) in batchInserts) {
                val collection = MongoDBManager.db.getCollection(collectionName)
                // Unordered, so the server keeps applying the remaining models after one fails.
                val bulkWriteOptions = BulkWriteOptions().ordered(false) // unordered

                try {
                    collection.bulkWrite(writeModels, bulkWriteOptions)
                } catch (e: MongoException) {
                    // An error in one collection is logged and the loop moves on, so the method
                    // still returns true.
                    Log.e(TAG, "Bulk write error: $collectionName → ${e.message}")
                }
            }
            return true
        } catch (e: MongoException) {
            Log.e(TAG, "Can't replay operations: $e")
            return false
        }
    }

    /**
     * Adds one auditlog upsert to auditLogTransaction holding the operation's ids, type, date,
     * collection, pkey and raw action, and calls execute() on it.
     */
    private fun createAuditLogRecord(auditLogTransaction: MongoDBTransaction, transaction: MongoDBOperation) {
        MongoDBUpsertor(auditLogTransaction, COLLECTION_AUDIT_LOG).apply {
            set("transaction_id", transaction.transactionId)
            set("operation_id", transaction.operationId)
            set("operation_type", transaction.type)
            set("ts", transaction.date)
            set("collection", transaction.collection)
            set("pkey", transaction.pkey)
            set("action", transaction.action)
        }.execute()
    }
}
