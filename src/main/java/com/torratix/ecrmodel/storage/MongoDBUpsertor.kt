package com.torratix.ecrmodel.storage

import org.bson.BsonBoolean
import org.bson.BsonDateTime
import org.bson.BsonInt32
import org.bson.BsonObjectId
import org.bson.BsonValue
import org.bson.Document
import org.bson.types.Decimal128
import org.bson.types.ObjectId
import java.math.BigDecimal
import java.util.Date

/**
 * Collects upsert modifications for a single document and adds them to a transaction as a MongoDBOperation.
 *
 *  Notice that to use any numerical operation on your document, it needs to have the Number type.
 **/
class MongoDBUpsertor(
        private val transaction: MongoDBTransaction,
        private val collection: String,
        private var docId: Any? = null,
        private val version: Int? = null,
        private val specificId: Document? = null,
        private var customFilter: Document? = null) {

    /**
     * Never reassigned in the shown code.
     */
    private var idKey = "_id"
    private val versionKey = "_v"

    private var modSet: Document = Document() // Set a key of the document to a value
    private var modPush: Document = Document() // Push to an array. If it doesn't yet exist in the document, it creates an array
    private var modPull: Document = Document() // Pull from an array
    private var modUnset: Document = Document() // Remove a key completely
    /**
     * A second increment or decrement on the same key replaces the stored amount; it does not add
     * to it.
     */
    private var modInc: Document = Document() // Increases an existent value a number of units. If it doesnt exist, creates the key and sets it at the specified value.

    companion object {
        const val TAG = "MongoDBUpsertor"
        private const val maxDecimal128Precision = 34
    }

    init {
        // Without an id the operation gets a new ObjectId, so each such upsertor targets a new
        // document key.
        if (this.docId == null) this.docId = generateId()
    }


    constructor(transaction: MongoDBTransaction, collection: String, docId: Any) : this(transaction, collection, docId, null)

    /**
     * The docId argument is dropped: the operation matches by filterBy, and init gives it a
     * generated id.
     */
    constructor(transaction: MongoDBTransaction, collection: String, docId: Any, filterBy: Document) :
            // docId is not used here; the operation targets documents matching filterBy and gets a generated id
            this(transaction, collection, null, null, null, filterBy)

    constructor(transaction: MongoDBTransaction, collection: String) : this(transaction, collection, null, null)

    private fun generateId(): BsonValue {
        return BsonObjectId(ObjectId())
    }


    //region Set
    operator fun set(key: String, value: Any?) {
        if (value == null) return
        modSet[key] = value
    }

    operator fun set(key: String, value: BigDecimal?) {
        if (value == null) return

        var preciseValue = value

        // Decimal128 holds at most 34 significant digits. For example, precision 36 and scale 10
        // gives setScale(10 + 34 - 36 = 8), rounding half up and leaving 34 digits, so the
        // Decimal128 constructor accepts it.
        val precision = value.precision()
        if (precision - maxDecimal128Precision > 0) preciseValue = value.setScale(value.scale() + maxDecimal128Precision - precision, BigDecimal.ROUND_HALF_UP)

        set(key, Decimal128(preciseValue))
    }

    /**
     * Replaces every key set so far, including keys set by earlier set(key, value) calls.
     */
    fun set(doc: Document) {
        modSet = doc
    }
    //endregion

    //region Push
    fun push(key: String, value: Any?) {
        // Values for one key build up into a list; each push appends to it.
        if (!modPush.containsKey(key)) modPush[key] = arrayListOf<Any?>()
        (modPush[key] as ArrayList<Any?>).add(value)
    }


    fun push(doc: Document) {
        modPush = doc
    }
    //endregion

    fun unset(key : String) {
        modUnset[key] = BsonBoolean(true)
    }

    //region Pull
    fun pull(key: String, value: Any?) {
        // Pulled values for one key build up into a single list.
        if (!modPull.containsKey(key))
            modPull[key] = arrayListOf<Any?>()

        (modPull[key] as ArrayList<Any?>).add(value)
    }
    //endregion

    //region Increment
    fun increment(key: String, value: Int) {
        modInc[key] = BsonInt32(value)
    }

    fun increment(key: String, value: BigDecimal) {
        modInc[key] = Decimal128(value)
    }

    fun increment(doc: Document) {
        modInc = doc
    }

    fun decrement(key: String, value: Int) {
        modInc[key] = BsonInt32(-value)
    }
    //endregion

    //region Execute
    fun execute(date: Long = Date().time): MongoDBOperation {
        // The _m timestamp goes into modSet before the version check, so it is always set even
        // when nothing else changed.
        val action = Document()
        set("_m", BsonDateTime(date))

        // The version goes up by 1 on every execute, unless the caller set _v explicitly.
        if (!modSet.keys.contains(versionKey))
            increment(versionKey, 1)

        // Empty modifier groups are left out, so the action holds only the keys that have changes.
        if (modSet.size > 0) action["_set"] = modSet
        if (modInc.size > 0) action["_inc"] = modInc
        if (modPush.size > 0) action["_pushEach"] = modPush
        if (modPull.size > 0) action["_pullIn"] = modPull
        if(modUnset.size > 0) action["_unset"] = modUnset

        // The modifier documents are shared with the operation, not copied, so later calls on this
        // upsertor change an operation that was already added.
        val operation = MongoDBOperation(transaction.id, date, collection, docId!!, action, customFilter, specificId)
        transaction.addOperation(operation)

        return operation
    }

    /**
     * Writes no _m stamp and no version increment, and stores a null date on the operation.
     */
    fun executeWithoutChangingDate(): MongoDBOperation {
        val action = Document()
        if (modSet.size > 0) action["_set"] = modSet
        if (modInc.size > 0) action["_inc"] = modInc
        if (modPush.size > 0) action["_pushEach"] = modPush
        if (modPull.size > 0) action["_pullIn"] = modPull
        if(modUnset.size > 0) action["_unset"] = modUnset

        val operation = MongoDBOperation(transaction.id, null, collection, docId!!, action, customFilter, specificId)
        transaction.addOperation(operation)

        return operation
    }
    //endregion
}
