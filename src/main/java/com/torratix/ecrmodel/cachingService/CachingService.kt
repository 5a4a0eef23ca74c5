/*
 * Runs a one-time check on the journals collection on the model's looper thread by inserting and
 * then deleting a throwaway document. initialize must run before start, because handler is
 * lateinit and start posts to it. start posts cacheSyncRunner once, and the runner calls
 * loadJournals only while started and only until journalsLoaded is set. stop calls loadJournals
 * directly on the calling thread before clearing isStarted.
 */
package com.torratix.ecrmodel.cachingService

import android.os.Handler
import android.util.Log

import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.Service
import com.torratix.ecrmodel.entity.receipt.LogTime
import com.torratix.ecrmodel.storage.MongoDBManager

import org.bson.Document

class CachingService(model: Model) : Service(model) {


    companion object {
        const val TAG = "CachingService"
    }

    lateinit var handler: Handler

    var isStarted: Boolean = false
        private set

    var journalsLoaded = false

    /**
     * Shared by every loadJournals call and never reset, so retries used up by earlier failures
     * are gone for later calls.
     */
    private var restartCounter = 0

    fun initialize() {
        handler = Handler(model.handler.looper)
    }

    fun start() {
        if (isStarted) {
            return
        }
        isStarted = true
        handler.post(cacheSyncRunner)
    }

    fun stop() {
        loadJournals()
        isStarted = false
    }

    private val cacheSyncRunner = object : Runnable {
        override fun run() {
            if (!isStarted) {
                return
            }
            if (!journalsLoaded) {
                loadJournals()
                journalsLoaded = true
            }
        }
    }

    // Touches the journals collection with a temporary document, retrying up to 10 times on failure
    private fun loadJournals() {
        try {
            LogTime.reset()
            LogTime.logTime("model collection start ")

            val test = Document("_id", EntityId().toByteArray())

            val journals = MongoDBManager.db.getCollection("journals")
// InsertOne the Document into the MongoDB
            journals.insertOne(
                test
            )
            journals.deleteOne(test)
            LogTime.logTime("model load collection end")
        } catch (e: Exception) {
            Log.d(TAG, "restart attempts $restartCounter")
            // After failure n the counter becomes n, and a retry follows while n is at most 10, so
            // there is one first try plus 10 retries. The last exception is swallowed.
            restartCounter++
            if (restartCounter <= 10)
                loadJournals()
        }
    }

}
