/*
 * Offers the same withTransaction entry point as the outbound sync services. It applies the
 * recorded operations to local storage at once and reports the outcome to the transaction's
 * completions.
 */
package com.torratix.ecrmodel.sync

import android.util.Log
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.Service
import com.torratix.ecrmodel.storage.MongoDBManager
import com.torratix.ecrmodel.storage.MongoDBTransaction

/**
 * Transactions on data that belongs to this device only, such as its printers or receipts and
 * journals removed from the device: they are replayed into the local database and never queued
 * for any realm, so nothing of them reaches the server.
 */
class SyncService(model: Model) : Service(model) {

    companion object {
        const val TAG = "SyncService"
    }

    // Transactions are applied synchronously on the caller's thread, so there is no queue or
    // thread to set up, start or stop.
    fun initialize() {}

    fun start() {}

    fun stop() {}

    /**
     * Replays the transaction under the DB lock, like OutboundSyncService.withTransaction but
     * without enqueueing it; the completions run after the lock is released with the result.
     */
    fun withTransaction(body: (MongoDBTransaction) -> Unit) {
        val transaction = MongoDBTransaction()
        // body only records operations into the transaction, and it runs outside the lock. Storage
        // is not touched until the replay below.
        body(transaction)

        // Holding MongoDBManager.dbLock serializes this replay with all other code that
        // synchronizes on that lock.
        val result = synchronized(MongoDBManager.dbLock) {
            model.storageService.replayTransaction(transaction)
        }
        if (!result) {
            Log.e(TAG, "replayTransaction resulted in False. Transaction ID: ${transaction.id}")
        }
        // Completions run on failure too, receiving false. Apart from that, a failure is only
        // logged.
        transaction.runCompletionsWithResult(result)
    }
}
