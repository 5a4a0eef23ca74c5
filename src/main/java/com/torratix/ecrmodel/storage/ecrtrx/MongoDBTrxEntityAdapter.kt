/*
 * Provides a generic base for adapters that map one entity type to documents in a per-realm
 * MongoDB collection, with subclasses supplying the collection name, the document-to-entity
 * mapping and the write logic. Every read path resolves its collection through collection(realm)
 * and turns each document into an entity with load. Writes go through a MongoDBUpsertor that
 * getUpsertor builds and withUpsertor hands to a caller-supplied body.
 */
package com.torratix.ecrmodel.storage.ecrtrx

import android.util.Log

import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.storage.EntityAdapter
import com.torratix.ecrmodel.storage.MongoDBManager
import com.torratix.ecrmodel.storage.MongoDBTransaction
import com.torratix.ecrmodel.storage.MongoDBUpsertor
import com.mongodb.MongoExecutionTimeoutException
import com.mongodb.client.model.Collation
import com.mongodb.client.model.Indexes

import java.util.concurrent.TimeUnit

import kotlin.sequences.sequence

import org.bson.BsonBinary
import org.bson.Document
import org.bson.conversions.Bson

abstract class MongoDBTrxEntityAdapter<T : Any> : EntityAdapter<T>() {

    abstract fun collection(realm: String): String

    abstract fun load(document: Document): T

    abstract fun save(upsertor: MongoDBUpsertor, entity: T)

    abstract fun update(entity: T, upsertor: MongoDBUpsertor, data: Document)

    abstract fun delete(entity: T, upsertor: MongoDBUpsertor)

    fun findCount(realm: String, filter: Bson? = null, documentFilter: Document? = null): Long =
        MongoDBManager.getTrxCollection(collection(realm)).run {
            // If both filters are given, filter wins; if neither is given, the method returns 0
            // without querying instead of counting the whole collection.
            when  {
                filter != null -> countDocuments(filter)
                documentFilter != null -> countDocuments(documentFilter)
                else -> 0L
            }
        }

     fun find(realm: String, filter: Document? = null, sort: Document? = null, skip: Int? = null, limit: Int? = null, collationLocale: String? = null, batchSize: Int? = null): Sequence<T> =
        sequence {
            MongoDBManager.getTrxCollection(collection(realm))
                .run {
                    val iterable = find(filter ?: Document()).also {
                        skip?.let { skip -> it.skip(skip) }
                        limit?.let { limit -> it.limit(limit) }
                        batchSize?.let { bs -> it.batchSize(bs) }
                        collationLocale?.let { locale -> it.collation(Collation.builder().locale(locale).build()) }
                        sort?.let { sort -> it.sort(sort) }
                    }
                    iterable.forEach { doc -> yield(load(doc)) }
                }
        }

    /**
     * The id goes into _id exactly as passed, so it must match the stored type, such as binary for
     * an EntityId.
     */
    fun findOne(realm: String, id: Any?): T? = findOne(realm, Document("_id", id))

    fun findOne(realm: String, filter: Document, sort: Document? = null): T? {
        val res = MongoDBManager.TRXDB.getCollection(collection(realm)).find(filter).also { iterable ->
            sort?.let { s -> iterable.sort(s)}
            // Limit and batch size of 1 fetch only the first match, and the server stops the query
            // after 30 seconds; that timeout is not caught here, so it reaches the caller.
            iterable.limit(1)
            iterable.batchSize(1)
            iterable.maxTime(30, TimeUnit.SECONDS).noCursorTimeout(false)
        }.firstOrNull()?.let(::load)
        return  res
    }

    fun findLastOffset(realm: String): T? {
        val collection = MongoDBManager.TRXDB.getCollection(collection(realm))
        // Ensures a descending offset index exists so the sort below can use it; this runs on
        // every call.
        collection.createIndex(Indexes.descending("offset"))

        // A timeout returns null, just as an empty collection does, so callers cannot tell the two
        // apart.
        return try {
            val result =  collection.find().apply {
                sort(Document("offset", -1))
                limit(1)
                batchSize(1)
                    maxTime(60, TimeUnit.SECONDS).noCursorTimeout(false)
                }.firstOrNull()?.let(::load)
            result
        } catch (e: MongoExecutionTimeoutException) {
            // Query timed out: log it and return no result
            Log.e("MongoDB TRX", "Query timed out: ${e.message}")
            null
        }
    }

    /**
     * Lazy, like find, whereas aggregateList below reads the whole result into memory at once.
     */
    fun aggregate(realm: String, pipeline: List<Document>): Sequence<Document> = sequence {
        MongoDBManager.getTrxCollection(collection(realm)).aggregate(pipeline)
            .forEach { doc -> yield(doc) }
    }

    fun aggregateList(realm: String, pipeline: List<Document>): ArrayList<Document> = ArrayList<Document>().also { docs ->
        MongoDBManager.getTrxCollection(collection(realm)).aggregate(pipeline).forEach{ docs.add(it) }
    }

    /**
     * Converts the EntityId to a binary _id and passes no version.
     */
    fun withUpsertor(realm: String, transaction: MongoDBTransaction, _id: EntityId, body: (MongoDBUpsertor) -> Unit) =
        body(getUpsertor( realm, transaction, BsonBinary(_id.toByteArray()),null))

    /**
     * Open so that subclasses can build a different upsertor.
     */
    open fun getUpsertor(realm: String,
                        transaction: MongoDBTransaction,
                        docId: Any? = null,
                        version: Int? = null)
    : MongoDBUpsertor = MongoDBUpsertor(transaction, realm, docId, version)

    companion object {
        const val TAG = "MongoDBTrxEntityAdapter"
    }
}
