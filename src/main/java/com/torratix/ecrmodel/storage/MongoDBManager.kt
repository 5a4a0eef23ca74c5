/*
 * Holds the process-wide MongoDB client from the local Stitch service, two databases, and one
 * ReentrantLock that coordinates access to them. Queries call awaitNotSynchronizing and then
 * register as readers with putReader and popReader. Writers call awaitNoReaders, and
 * withSynchronizationLock runs a closure exclusively once no synchronization is running and the
 * reader count is zero. The synchronizing flag and the readers count are changed only while dbLock
 * is held, and two Conditions wake the waiters when either one returns to idle.
 */
package com.torratix.ecrmodel.storage

import android.util.Log

import com.mongodb.client.MongoClient
import com.mongodb.client.MongoCollection
import com.mongodb.client.MongoDatabase
import com.mongodb.stitch.android.core.Stitch
import com.mongodb.stitch.android.services.mongodb.local.LocalMongoDbService

import java.util.concurrent.locks.Condition
import java.util.concurrent.locks.ReentrantLock

import org.bson.Document

object MongoDBManager {
	const val TAG = "MongoDBManager"

	private const val DBNAME = "testdb"
	private const val TRX_DBNAME = "ecrTrx"
	private var client: MongoClient = Stitch.initializeDefaultAppClient("com.torratix.ecrmodel").getServiceClient(LocalMongoDbService.clientFactory)
	var DB: MongoDatabase = client.getDatabase(DBNAME)
	var TRXDB: MongoDatabase = client.getDatabase(TRX_DBNAME)
	val db: MongoDatabase get() = DB
	@JvmName("getDatabase") fun getDB(): MongoDatabase = DB
	val dbLock = ReentrantLock()

	private var readers = 0
	private var synchronizing = false
	private val notSynchronizingCondition: Condition = dbLock.newCondition()
	private val noReadersCondition: Condition = dbLock.newCondition()

	fun getCollection(name: String): MongoCollection<Document> {
		return (DB.getCollection(name))
	}

	fun getTrxCollection(name: String): MongoCollection<Document> {
		return (TRXDB.getCollection(name))
	}


	/**
	 * Loops instead of waiting once, because await can wake spuriously or after another
	 * synchronization has started.
	 */
	fun awaitNotSynchronizing() {
		dbLock.lock()
		while (synchronizing)
			notSynchronizingCondition.await()
		dbLock.unlock()
	}

	/**
	 * Sets the flag while holding the lock, then runs closure without the lock, so readers in
	 * awaitNotSynchronizing block on the flag rather than on the lock. The finally block clears
	 * the flag even if closure throws.
	 */
	fun withSynchronizationLock(closure: () -> Unit) {
		dbLock.lock()
		try {
			while (synchronizing || readers > 0) {
				if (synchronizing)
					notSynchronizingCondition.await()
				else
					noReadersCondition.await()
			}
			setSynchronizing(true)
		} finally {
			dbLock.unlock()
		}
		try {
			closure()
		} finally {
			setSynchronizing(false)
		}
	}

	fun putReader(): Int {
		dbLock.lock()
		readers += 1
		dbLock.unlock()
		return readers
	}

	/**
	 * When the count reaches zero, this wakes the threads waiting in awaitNoReaders and in
	 * withSynchronizationLock.
	 */
	fun popReader(): Int {
		dbLock.lock()
		readers -= 1
		when {
			(readers == 0) -> noReadersCondition.signalAll()
			(readers < 0) -> throw RuntimeException("Readers count dropped below 0.")
		}
		dbLock.unlock()
		return readers
	}

	fun awaitNoReaders() {
		dbLock.lock()
		while (readers > 0)
			noReadersCondition.await()
		dbLock.unlock()
	}

	private fun setSynchronizing(value: Boolean) {
		dbLock.lock()
		synchronizing = value
		Log.d(TAG, "Synchronizing set to $synchronizing")
		if (!synchronizing)
			notSynchronizingCondition.signalAll()
		dbLock.unlock()
	}
}
