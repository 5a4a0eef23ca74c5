package com.torratix.ecrmodel.storage

import android.util.Log
import org.bson.BsonString
import org.bson.Document
import org.bson.types.ObjectId
import org.json.JSONException

class MongoDBOperation(
        val transactionId: ObjectId,
        val date: Long?,
        collection : String,
        pkey : Any,
        action : Document,
        customFilter: Document? = null,
        val specificId: Document? = null) {


    /**
     * Created new for each instance, also when the operation is rebuilt by fromDocument, which
     * does not read FN_OPERATION_ID.
     */
    val operationId: ObjectId = ObjectId()
    val collection: String
    val pkey: Any
    val customFilter: Document?
    val action: Document
    /**
     * The only operation type currently produced is an upsert.
     */
    val type: String


    companion object {
        const val TAG = "MongoDBOperation"

        /** Field names  */
        const val FN_TRANSACTION_ID = "transaction_id"
        const val FN_OPERATION_ID = "operation_id"
        const val FN_OPERATION_TYPE = "operation_type"
        const val FN_TIMESTAMP = "ts"
        const val FN_COLLECTION = "collection"
        const val FN_PKEY = "pkey"
        const val FN_CFILTER = "custom_filter"
        const val FN_ACTION = "action"

        const val TYPE_UPSERT = "upsert"


        /**
         * Both branches read the same fields and differ only in passing custom_filter. A missing
         * pkey fails the !!, and a non-Document action or filter fails the cast; both are caught
         * below and give null.
         */
        fun fromDocument(document: Document): MongoDBOperation? {
            return try {
                if(document.get(FN_CFILTER) == null)
                    return MongoDBOperation(
                            transactionId = document.getObjectId(FN_TRANSACTION_ID),
                            date = document.getLong(FN_TIMESTAMP),
                            collection =  document.getString(FN_COLLECTION),
                            pkey = document.get(FN_PKEY)!!,
                            action = document.get(FN_ACTION) as Document
                    )
                else
                    return MongoDBOperation(
                            transactionId = document.getObjectId(FN_TRANSACTION_ID),
                            date = document.getLong(FN_TIMESTAMP),
                            collection =  document.getString(FN_COLLECTION),
                            pkey = document.get(FN_PKEY)!!,
                            action = document.get(FN_ACTION) as Document,
                            customFilter = document.get(FN_CFILTER) as Document
                    )
            } catch (e: JSONException) {
                Log.e(TAG, "fromJson(): Cannot parse MongoDBOperation: $e")
                null
            }
            catch(ccex: ClassCastException) {
                Log.e(TAG, "fromJson(): Cannot parse MongoDBOperation: $ccex")
                null
            }
            catch (npex: NullPointerException) {
                Log.e(TAG, "fromJson(): Cannot parse MongoDBOperation: $npex")
                null
            }
        }

    }


    init {
        this.collection = collection
        this.customFilter = customFilter
        this.pkey = pkey
        this.action = action
        this.type = TYPE_UPSERT
    }



    /**
     * A null date and a null customFilter are still put as keys with null values rather than left
     * out.
     */
    fun toDocument() : Document {
        val doc = Document()
        doc.put(FN_TRANSACTION_ID, transactionId)
        doc.put(FN_OPERATION_ID, operationId)
        doc.put(FN_OPERATION_TYPE, type)
        doc.put(FN_TIMESTAMP, date)
        doc.put(FN_COLLECTION, BsonString(collection))
        doc.put(FN_PKEY, pkey)
        doc.put(FN_CFILTER, customFilter)
        doc.put(FN_ACTION, action)
        return doc
    }
}
