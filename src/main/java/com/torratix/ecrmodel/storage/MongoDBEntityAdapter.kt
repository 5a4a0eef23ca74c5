/*
 * Base class for entity adapters that store a type T in one MongoDB collection, which the subclass
 * names through collection. Subclasses supply save, load, update and delete, and this class
 * supplies the queries and builds the upsertors. Every query first waits out any running
 * synchronization, then counts itself as a reader through MongoDBManager, and gives that count
 * back once it has its cursor or result. The upsertor factories wait until the reader count is
 * zero before building a MongoDBUpsertor. find and aggregate are lazy sequences, so their waiting
 * and reader registration only happen when iteration starts.
 */
package com.torratix.ecrmodel.storage

import android.util.Log

import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.storage.MongoDBManager.DB
import com.torratix.ecrmodel.storage.MongoDBManager.awaitNoReaders
import com.torratix.ecrmodel.storage.MongoDBManager.awaitNotSynchronizing
import com.torratix.ecrmodel.storage.MongoDBManager.getCollection
import com.torratix.ecrmodel.storage.MongoDBManager.popReader
import com.torratix.ecrmodel.storage.MongoDBManager.putReader
import com.mongodb.client.model.Collation

import java.util.concurrent.TimeUnit

import org.bson.BsonBinary
import org.bson.Document
import org.bson.conversions.Bson

abstract class MongoDBEntityAdapter<T>: EntityAdapter<T>() {
	companion object {
		const val TAG = "MongoDBEntityAdapter"
	}

	abstract fun save(upsertor: MongoDBUpsertor, entity: T)
	abstract fun load(document: Document) : T?
	abstract val collection: String
	/**
	 * Blocks until the reader count is zero, then builds an upsertor on this adapter's collection
	 * keyed by docId; withUpsertor passes the entity id here as binary.
	 */
	open fun getUpsertor(transaction: MongoDBTransaction, docId: Any? = null, version: Int? = null): MongoDBUpsertor {
		// Wait until no readers are active
		awaitNoReaders()
		return MongoDBUpsertor(transaction, collection, docId, version)
	}
	abstract fun update(entity: T, upsertor: MongoDBUpsertor, data: Document)
	abstract fun delete (entity: T, upsertor: MongoDBUpsertor)

	/**
	 * The default only waits for readers and writes nothing; any saving has to come from an
	 * overriding subclass.
	 */
	open fun saveWithIdentityId(upsertor: MongoDBUpsertor, entity: T, identityId: String) {
		// Wait until no readers are active
		awaitNoReaders()
	}

	/**
	 * Does the same wait as getUpsertor, but the upsertor has no document id and instead targets
	 * the documents matching filterBy through customFilter.
	 */
	open fun getUpsertorGroupId(transaction: MongoDBTransaction, filterBy: Document, version: Int? = null): MongoDBUpsertor {
		// Wait until no readers are active
		awaitNoReaders()
		return MongoDBUpsertor(transaction, collection, null, version, customFilter = filterBy)
	}

	/**
	 * When both filters are given, filter wins; when neither is given, the result is 0 and the
	 * database is not queried. The reader count is released in finally, so a failed count still
	 * gives it back.
	 */
	fun findCount(filter: Bson? = null, documentFilter: Document? = null): Long {
		// No operations allowed during synchronization
		awaitNotSynchronizing()
		// Register ourselves as active readers
		putReader()

		// Get the requested collection.
		val collection = getCollection(collection)

		return try { if (filter != null) {
			collection.countDocuments(filter)
		} else if (documentFilter != null) {
			collection.countDocuments(documentFilter)
		} else {
			0L
		} } finally {
			popReader()
		}
	}

	/**
	 * The body runs only when the returned sequence is first iterated. Cursor options are applied
	 * before iteration, and the reader slot is released right after the find call, before any
	 * documents are fetched and passed to load one by one.
	 */
	fun find(filter: Document? = null, sort: Document? = null, skip: Int? = null, limit: Int? = null, collationLocale: String? = null, batchSize: Int? = null) =
			sequence {
				// No operations allowed during synchronization
				awaitNotSynchronizing()
				// Register ourselves as active readers
				putReader()

				// Get the requested collection.
				val collection = getCollection(collection)

				// Find requested items
				val cursor = collection.find(filter ?: Document()).apply {
					skip?.also { skip(it) }
					limit?.also { limit(it) }
					batchSize?.also { batchSize(it) }
					collationLocale?.also { collation(Collation.builder().locale(it).build()) }
					sort?.also { sort(it) }
				}

				popReader()

				for (doc in cursor) {
					yield(load (doc) as T)
				}
			}
	/**
	 * Looks up a single document by its _id value; for example, findOne(x) queries {_id: x}.
	 */
	fun findOne(id: Any?) = findOne(Document("_id", id))

	/**
	 * Unlike findOne, any exception here is logged and swallowed, and the result is null. The
	 * server time limit is 10 seconds, and a query that takes longer than 1000 ms (for example
	 * 1500 ms) is logged as slow together with its filter.
	 */
	fun findOneWithTimeOut(filter: Document, sort: Document? = null): T? {
		var item: T? = null
		var start: Long
		var dif: Long
		awaitNotSynchronizing()
		putReader()
		try {
			start = System.currentTimeMillis()
			val document = DB.getCollection(collection).find(filter).apply {
				sort?.also { sort(it) }
				limit(1)
				batchSize(1)
				maxTime(10, TimeUnit.SECONDS)
				noCursorTimeout(false)
			}.firstOrNull()
			dif = System.currentTimeMillis() - start

			if (dif > 1000) {
				Log.w("MongoDB", "Slow query (${dif}ms): ${filter}")
			}
			if (document != null) {
				item = load(document)
			}
		} catch (ex: Exception) {
			Log.e("MongoDB", "Query error: ${ex.message}")
		}
		finally {
			popReader()
		}
		return item
	}


	/**
	 * Returns the first match under the optional sort, or null when nothing matches. The reader
	 * slot is released before load runs.
	 */
	fun findOne(filter: Document, sort: Document? = null): T? {
		// No operations allowed during synchronization
		awaitNotSynchronizing()
		// Register ourselves as active readers
		putReader()

		// Find requested items
		val document = try { DB.getCollection(collection).find(filter).apply {
			sort?.also { sort(it) }
			limit(1)
			batchSize(1)
			maxTime(30, TimeUnit.SECONDS)
			noCursorTimeout(false)
		}.firstOrNull()
		} finally {
			popReader()
		}
		return document?.let {
			load(it)
		}
	}

	/**
	 * Sorts on _m descending with a limit of 1, so it returns the document with the largest _m, or
	 * null when the collection is empty.
	 */
	fun findLastOne(): T? {
		// No operations allowed during synchronization
		awaitNotSynchronizing()
		// Register ourselves as active readers
		putReader()

		// Find requested items
		val document = try { DB.getCollection(collection).find().apply {
			val document = mutableMapOf(
				"_m" to -1
			)
			sort(Document(document)).apply {
				limit(1)
				batchSize(1)
				maxTime(30, TimeUnit.SECONDS)
				noCursorTimeout(false)
			}
		}.firstOrNull()
		} finally {
			popReader()
		}
		return document?.let {
			load(it)
		}
	}

	/**
	 * This is lazy like find: the wait and reader registration run on first iteration, and the
	 * slot is released before any results are streamed.
	 */
	fun aggregate(pipeline: List<Document>) =
		sequence {
			// No operations allowed during synchronization
			awaitNotSynchronizing()
			// Register ourselves as active readers
			putReader()

			val cursor = getCollection(collection).aggregate(pipeline)

			popReader()
			for (doc in cursor) {
				yield(doc)
			}
		}


	/**
	 * Eager counterpart of aggregate that collects every pipeline result into a list before
	 * returning.
	 */
	fun aggregateList(pipeline: List<Document>): ArrayList<Document> {
		val result = ArrayList<Document>()

		// No operations allowed during synchronization
		awaitNotSynchronizing()
		// Register ourselves as active readers
		putReader()

		val cursor = getCollection(collection).aggregate(pipeline)

		popReader()
		for (doc in cursor) {
			result.add(doc)
		}
		return result
	}

	/**
	 * Encodes the EntityId as BsonBinary to use as the document id and hands the upsertor to body;
	 * being inline lets body use non-local returns.
	 */
	inline fun withUpsertor(transaction: MongoDBTransaction, `_id`: EntityId, body: (MongoDBUpsertor) -> Unit) {
		getUpsertor(transaction, BsonBinary(`_id`.toByteArray())).apply {
			body (this)
		}
	}

	inline fun withUpsertorFilter(transaction: MongoDBTransaction, filterBy: Document, body: (MongoDBUpsertor) -> Unit) {
		getUpsertorGroupId(transaction, filterBy).apply {
			body (this)
		}

	}
}
