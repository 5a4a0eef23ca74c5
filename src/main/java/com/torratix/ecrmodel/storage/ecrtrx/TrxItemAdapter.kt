/*
 * Maps transaction rows to documents in a collection whose name is the realm string itself. load
 * reads each field with a direct cast, save writes only the fields that are set, and findData
 * lists the rows in offset order. The update and delete overrides do nothing, so rows are removed
 * through the id-based delete, which goes straight to the collection.
 */
package com.torratix.ecrmodel.storage.ecrtrx

import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.entity.trx.TrxDatabaseRowEntity
import com.torratix.ecrmodel.storage.MongoDBManager
import com.torratix.ecrmodel.storage.MongoDBUpsertor

import kotlin.sequences.Sequence

import org.bson.BsonBinary
import org.bson.BsonDocument
import org.bson.Document
import org.bson.types.Binary

internal open class TrxItemAdapter : MongoDBTrxEntityAdapter<TrxDatabaseRowEntity>() {

    companion object {
        private const val TAG = "MongoDBTrxAdapter"
        const val FNId = "_id"
        const val FN_TYPE =    "type"
        const val FN_REALM =    "realm"
        const val FN_OFFSET =   "offset"
        const val FN_CONTENT =  "content"
        const val FN_CONSUMED = "consumed"
    }

    override fun collection(realm: String) = realm

    override fun load(document: Document): TrxDatabaseRowEntity {
        return TrxDatabaseRowEntity().also {
            // The _id must be stored as binary; any other type throws ClassCastException.
            // Likewise, offset must be stored as a 64-bit long, because a 32-bit int fails the
            // Long cast.
            it._id = EntityId((document[FNId] as Binary).data)
            it.type = document[FN_TYPE] as Int?
            it.realm = document[FN_REALM] as Int?
            it.offset = document[FN_OFFSET] as Long?
            it.content = document[FN_CONTENT] as String?
            it.consumed = (document[FN_CONSUMED] as Boolean?) ?: false
        }
    }

    /**
     * Null fields are not written, but consumed is always written.
     */
    override fun save(upsertor: MongoDBUpsertor, entity: TrxDatabaseRowEntity) {
        entity.type?.let { upsertor[FN_TYPE] = it }
        entity.realm?.let { upsertor[FN_REALM] = it }
        entity.offset?.let { upsertor[FN_OFFSET] = it }
        entity.content?.let { upsertor[FN_CONTENT] = it }
        upsertor[FN_CONSUMED] = entity.consumed
    }

    override fun update(entity: TrxDatabaseRowEntity, upsertor: MongoDBUpsertor, data: Document) {
    }

    override fun delete(entity: TrxDatabaseRowEntity, upsertor: MongoDBUpsertor) {
    }

    /**
     * Runs immediately, without a transaction or upsertor.
     */
    fun delete(realm: String, id: EntityId) {
        MongoDBManager.TRXDB.getCollection(realm).deleteOne(BsonDocument(FNId, BsonBinary(id.toByteArray())))
    }

    /**
     * Sorts by offset in ascending order; for example, rows with offsets 3, 1 and 2 come back as
     * 1, 2, 3.
     */
    fun findData(realm: String): Sequence<TrxDatabaseRowEntity> =
            find(realm, sort = Document(FN_OFFSET, 1))

    /**
     * Passing null stores null, which load later reads as false.
     */
    fun setConsumed(upsertor: MongoDBUpsertor, consume: Boolean?) {
        upsertor[FN_CONSUMED] = consume
    }
}
