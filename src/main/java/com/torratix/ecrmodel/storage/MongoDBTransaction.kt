/*
 * Groups operations under one ObjectId and a token, and serializes them as a Document or JSON. It
 * rebuilds them through fromDocument, which hands each stored operation to
 * MongoDBOperation.fromDocument. Operations are added to and removed from an internal list that
 * the operations property exposes read-only. Callbacks registered with onComplete are all called
 * by runCompletionsWithResult.
 */
package com.torratix.ecrmodel.storage

import android.util.Log
import org.bson.Document
import org.bson.types.ObjectId
import org.json.JSONException
import org.json.JSONObject
import java.util.UUID

/**
 * Passing null for token, as fromDocument does when the field is absent, keeps it null instead of
 * drawing a random UUID.
 */
class MongoDBTransaction(val id: ObjectId = ObjectId(),
                         operations: List<MongoDBOperation>? = null,
                         val token: String? = UUID.randomUUID().toString()) {

    private val _operations: ArrayList<MongoDBOperation>
    val operations: List<MongoDBOperation>
        get() = _operations

    private val completions: ArrayList<(success: Boolean) -> Unit>

    init {
        // Copies the caller's list, so later changes to that list do not reach this transaction.
        _operations = if (operations != null) ArrayList(operations) else arrayListOf()
        completions = arrayListOf()
    }


    companion object {
        const val TAG = "MongoDBTransaction"

        /** Field names */
        const val FN_TRANSACTION_ID = "transaction_id"
        const val FN_TOKEN = "token"
        const val FN_OPERATIONS = "operations"


        /**
         * Nothing is caught here, so a parse failure from Document.parse propagates to the caller.
         */
        fun fromJson(json: String) : MongoDBTransaction? {
            val doc = Document.parse(json)
            return if (doc != null) fromDocument(doc) else null
        }

        fun fromDocument(document: Document) : MongoDBTransaction? {
            val transactionId = document.get(FN_TRANSACTION_ID)
            if (transactionId == null) {
                Log.e(TAG, "document must contain field '$FN_TRANSACTION_ID'")
                return null
            }
            if (transactionId !is ObjectId) {
                Log.e(TAG, "Value of '$FN_TRANSACTION_ID' must be an ObjectId")
                return null
            }
            // A token of any non-string type throws ClassCastException out of this method instead
            // of returning null.
            val token = document.get(FN_TOKEN) as String?

            val ops = document.get(FN_OPERATIONS) ?: return MongoDBTransaction(transactionId, token = token)
            if (ops !is ArrayList<*>) {
                Log.e(TAG, "Value of '$FN_OPERATIONS' must be an ArrayList")
                return null
            }

            val operations = ArrayList<MongoDBOperation>()
            // All or nothing: one non-Document element or one operation that fails to parse makes
            // the whole transaction null.
            for (el in ops) {
                if (el !is Document) {
                    Log.e(TAG, "Operations in document must be of type Document")
                    return null
                }

                val op = MongoDBOperation.fromDocument(el)
                if (op == null) {
                    Log.e(TAG, "Couldn't parse Operation from a given operation document.")
                    return null
                }
                operations.add(op)
            }

            return MongoDBTransaction(transactionId, operations, token)
        }

    }


    //region Transaction Processing
    fun addOperation(operation: MongoDBOperation) {
        _operations.add(operation)
    }

    fun removeOperation(operation: MongoDBOperation) {
        // MongoDBOperation does not override equals, so this removes the first entry that is the
        // same instance.
        _operations.remove(operation)
    }
    //endregion


    fun toDocument(): Document {
        val opDocs = ArrayList<Document>()
        for (op in _operations)
            opDocs.add(op.toDocument())

        return Document()
                .append(FN_TRANSACTION_ID, id)
                .append(FN_TOKEN, token)
                .append(FN_OPERATIONS, opDocs)
    }

    fun toJson(): String {
        return toDocument().toJson()
    }

    @Throws(JSONException::class)
    fun toJSONObject() : JSONObject {
        return JSONObject(toJson())
    }


    //region Completions
    fun onComplete(completion: (success: Boolean) -> Unit) {
        completions.add(completion)
    }

    /**
     * Runs callbacks in registration order. The list is not cleared, so a second call invokes each
     * one again.
     */
    fun runCompletionsWithResult(result: Boolean) {
        for (operation in completions)
            operation(result)
    }
    //endregion
}
