/*
 * Writes transaction rows to a MongoDB store and marks them consumed. All database work runs on
 * the model's dedicated trx thread, and results are posted back on the caller's looper. Each
 * public call opens a MongoDBTransaction through withTransaction and lets TrxItemAdapter queue
 * upsert operations into it. Those operations are then replayed in queue order as upserting
 * findOneAndUpdate calls, and the transaction's completions run with the overall result. A Mongo
 * failure in one operation makes the result false but does not stop the later operations.
 */
package com.torratix.ecrmodel.storage.ecrtrx

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.torratix.ecrmodel.ECRError
import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.Service
import com.torratix.ecrmodel.entity.trx.TrxDatabaseRowEntity
import com.torratix.ecrmodel.storage.MongoDBManager
import com.torratix.ecrmodel.storage.MongoDBOperation
import com.torratix.ecrmodel.storage.MongoDBTransaction
import com.torratix.ecrmodel.user.MessagesError
import com.mongodb.MongoException
import com.mongodb.client.model.FindOneAndUpdateOptions
import org.bson.Document
import org.bson.codecs.configuration.CodecConfigurationException
import org.bson.types.ObjectId

class EcrTrxService(model: Model): Service(model) {
    companion object {
        private const val TAG: String = "EcrTrxService"
    }

    fun add(realm: String, event: TrxDatabaseRowEntity, completion: (TrxDatabaseRowEntity?, ECRError?) -> Unit = {_,_ -> Unit}) {
        val looper =  Looper.myLooper() ?: Looper.getMainLooper() // the calling thread may have no looper; fall back to the main one
        val handler = Handler(looper)

        // Posting to the trx thread runs every write from this service one after another on that
        // single thread, never on the caller's thread.
        Handler(model.ecrTrxThread.looper)
            .post {
                withTransaction {
                    // With a null _id nothing is queued, so the replay loops over no operations,
                    // reports success, and the completion receives the event with no error.
                    event._id?.let { _id ->
                        TrxItemAdapter().withUpsertor(realm, it, _id) { upsertor ->
                            MongoDBManager.awaitNoReaders()
                            TrxItemAdapter().save(upsertor, event)
                            upsertor.execute()
                        }
                    }

                    // The callback is registered inside the body, so it is already in place when
                    // withTransaction runs the completions after the replay.
                    it.onComplete { success ->
                        handler.post {
                            if (success) {
                                completion(event, null)
                            } else {
                                completion(null, MessagesError("error"))
                            }
                        }
                    }
                }
            }
    }

    /**
     * The row always gets a new EntityId, so the _id branch of the string-keyed add always queues
     * an upsert. The Int realm is stored on the row, while realmStrId is passed to that add.
     */
    fun add(type: Int, realm: Int, realmStrId: String, content: String, offset: Long, consumed: Boolean = false, completion: (TrxDatabaseRowEntity?, ECRError?) -> Unit = {_,_ -> Unit}) {
        val trxDatabaseRowEntity = TrxDatabaseRowEntity()
        trxDatabaseRowEntity._id = EntityId()
        trxDatabaseRowEntity.type = type
        trxDatabaseRowEntity.realm = realm
        trxDatabaseRowEntity.content = content
        trxDatabaseRowEntity.offset = offset
        trxDatabaseRowEntity.consumed = consumed
        add(realmStrId, trxDatabaseRowEntity, completion)
    }

    fun setConsumed(trxId: EntityId, realm: String, completion: (ECRError?) -> Unit) {
        val looper =  Looper.myLooper() ?: Looper.getMainLooper() // the calling thread may have no looper; fall back to the main one
        val handler = Handler(looper)

        Handler(model.ecrTrxThread.looper).post {
            withTransaction { tx ->
                TrxItemAdapter().withUpsertor(realm, tx, trxId) { upsertor ->
                    TrxItemAdapter().setConsumed(upsertor, true)
                    upsertor.execute()
                }
            }

            // This runs after withTransaction returns, and the completion receives null whatever
            // the replay result was.
            handler.post {
                completion(null)
            }
        }
    }

    /**
     * Runs synchronously on the calling thread in this order: queue operations, replay them, then
     * run the completions with the result.
     */
    fun withTransaction(body: (MongoDBTransaction) -> Unit) {
        val tx = MongoDBTransaction(id = ObjectId())
        body(tx)
        val success = replayTransaction(tx)
        tx.runCompletionsWithResult(success)
    }

    private fun replayTransaction(transaction: MongoDBTransaction): Boolean {
        var success = true

        for (operation in transaction.operations) {
            if (!replayOperation(operation)) {
                success = false
            }
        }

        return success
    }

    /**
     * Translates the action keys into MongoDB operators. For example, _pushEach {tags: [a, b]}
     * becomes $push {tags: {$each: [a, b]}}, and _pullIn {ids: [x]} becomes $pull {ids: {$in:
     * [x]}}.
     */
    private fun replayOperation(operation: MongoDBOperation): Boolean {
        val collection = operation.collection
        val action = operation.action
        val pkey = operation.pkey
        val id = operation.specificId

        // These throw instead of returning false, so they escape replayTransaction and skip the
        // completions.
        if (collection.isEmpty())
            throw RuntimeException("No collection specified for the operation.")
        if (action.isEmpty())
            throw RuntimeException("There is no action in the operation.")

        val update = Document()

        if (action.containsKey("_set")) {
            update.put("\$set", action["_set"])
        }
        if (action.containsKey("_pushEach")) {
            val pushEach = action["_pushEach"] as Document
            val pushDoc = Document()
            for (s: String in pushEach.keys) {
                pushDoc.append(s, Document("\$each", pushEach[s]))
            }
            update.put("\$push", pushDoc)
        }
        if (action.containsKey("_inc")) {
            update.put("\$inc", action["_inc"])
        }

        // $unset and $pull go into a separate update that is applied first. This way, one
        // operation can clear a path and then set or push to it without two operators hitting the
        // same path in a single update.
        val unsetUpdate = Document()
        if (action.containsKey("_unset")) {
            unsetUpdate.put("\$unset", action["_unset"])
        }
        if (action.containsKey("_pullIn")) {
            val pullIn = action["_pullIn"] as Document
            val pullDoc = Document()
            for (s in pullIn.keys) {
                pullDoc.append(s, Document("\$in", pullIn[s]))
            }
            unsetUpdate.put("\$pull", pullDoc)
        }

        try {
            val coll = MongoDBManager.TRXDB.getCollection(collection)

            // A specificId filter takes precedence over matching on _id equal to pkey.
            val filter = id ?: Document("_id", pkey)
            val options = FindOneAndUpdateOptions()
            // Upsert creates the document when the filter matches none.
            options.upsert(true)
            try {
                if (unsetUpdate.size > 0) {
                    coll.findOneAndUpdate(filter, unsetUpdate, options)
                }
                coll.findOneAndUpdate(filter, update, options)
            } catch (e: CodecConfigurationException) {
                Log.w(TAG, "Skipping operation in transaction replay due to an error: $e")
            }
        } catch (e: MongoException) {
            // Only Mongo errors mark this operation as failed.
            Log.e(TAG, "Can't replay operation: $e")
            return false
        }

        return true
    }
}
