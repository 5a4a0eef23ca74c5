/*
 * Polls the TRX rows of one realm on a handler thread, passing each unconsumed row to the
 * InboundSyncService registered under that realm's id and deleting rows already consumed. start
 * creates the handler and posts the polling runnable, which schedules itself again
 * SYNC_DELAY_MILLIS after each pass ends; synchronize drops the pending pass and runs one at once.
 * Rows are handled one at a time: the shared companion lock is reset, the consume completion
 * signals it, and the thread waits on it before the next row. start must run before synchronize,
 * since both use the lateinit handler.
 */
package com.torratix.ecrmodel.storage.ecrtrx

import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.Service
import com.torratix.ecrmodel.entity.trx.TrxDatabaseRowEntity
import com.torratix.ecrmodel.sync.InboundSyncService
import com.torratix.ecrmodel.sync.Realms
import com.torratix.ecrmodel.utils.SynchronizationLock
import kotlin.concurrent.withLock

/**
 * This class is responsible of dequeuing data from the TRX table and making the system aware of new incoming data.
 */
class EcrTrxSyncService(model: Model, val realm: Realms.Realm, private val handlerThread: HandlerThread): Service(model) {

    lateinit var handler: Handler

    /**
     * Keyed by integer realm id; registering a second service for an id throws, while
     * unregistering an absent id does nothing.
     */
    private val realmInboundSyncSvcMap = mutableMapOf<Int, InboundSyncService>()

    fun start() {
        handler = Handler(handlerThread.looper)
        handler.post(trxRunnable)
    }

    fun synchronize() {
        // Removing the pending callback first leaves at most one scheduled pass, so repeated calls
        // do not start extra polling loops.
        handler.removeCallbacks(trxRunnable)
        handler.post(trxRunnable)
    }

    private val trxRunnable = object: Runnable {
        override fun run() {
            onConsumed {
                // Posting this same runnable again makes polling continue, one pass roughly every
                // second after the previous pass completes.
                handler.postDelayed(this, SYNC_DELAY_MILLIS)
            }
        }
    }

    internal fun onConsumed(completion: () -> Unit) {
        // With no stored last offset, 0 is used, so a row at offset 0 is then treated as the
        // last-offset row and kept.
        val lastOffset = TrxItemAdapter().findLastOffset(realm.strId)?.offset ?: 0L

        val trxData = TrxItemAdapter().findData(realm.strId)
        trxData.forEach {
            when (it.consumed) {
                true -> {
                    /**
                     * Already consumed rows are deleted, except the one holding the last offset.
                     */
                    if (it.offset != lastOffset) {
                        it._id?.let { id ->
                            Log.d(TAG, "Delete data from ecrTrx")
                            TrxItemAdapter().delete(realm.strId, id)
                        }
                    }
                }
                false -> {
                    // consumeData runs its completion in a finally block before returning, so
                    // unLock is reached before lock() below on every path, including failures.
                    resetLock()
                    consumeData(realm, it) { completed ->
                        if (completed) {
                            // Only rows the sync service accepted are confirmed; a failed row
                            // stays unconsumed and is offered again on the next pass.
                            it._id?.let { id ->
                                confirmConsumedData(id, lastOffset, it)
                            }
                        }
                        unLock()
                    }
                    // Wait until the completion above has released the lock
                    lock()
                }
            }
        }
        completion()
    }

    /**
     * The key is the same integer used in consumeData, where it is looked up as Realms.Realm.id.
     */
    fun registerInboundSyncService(realm: Int, inboundSyncService: InboundSyncService) {
        Log.d(TAG, "Registering inboundSyncService for realm ${realm.toString()}")
        if (realmInboundSyncSvcMap.containsKey(realm)) {
            throw RuntimeException("InboundSyncService for realm $realm already registered")
        }

        realmInboundSyncSvcMap[realm] = inboundSyncService
    }

    fun unregisterInboundSyncService(realm: Int) {
        Log.d(TAG, "Unregistering inboundSyncService for realm ${realm.toString()}")
        realmInboundSyncSvcMap.remove(realm)
    }

    private fun consumeData(realm: Realms.Realm, data: TrxDatabaseRowEntity, completion: (complete: Boolean) ->  Unit) {
        var complete = true
        try {
            // With no service for this realm id an IndexOutOfBoundsException is raised. Null row
            // fields are passed as 0 or "".
            (realmInboundSyncSvcMap[realm.id]
                ?: throw IndexOutOfBoundsException("No inbound sync service for realm '${realm.id}'")).putSyncFrame(
                data.type ?: 0,
                data.realm ?: 0,
                data.content ?: "",
                data.offset ?: 0L)

            Log.d(TAG, "Sync ecrTrx with realm: ${data.realm?.toString()}, offset: ${data.offset?.toString()}, content: ${data.content?.toString()}")
        }
        catch (e: IndexOutOfBoundsException) {
            Log.e(TAG, "No inbound sync service registered for realm '${realm.id}'")
            complete = false
        }
        catch (e: InboundSyncService.FullFrameError) {
            Log.e(TAG, "Couldn't process a full frame")
            complete = false
        }
        finally {
            // Exceptions other than the two caught above still propagate, but only after the
            // completion has run with complete still true.
            completion(complete)
        }
    }

    internal fun confirmConsumedData(entityId: EntityId, lastOffset: Long, item: TrxDatabaseRowEntity) {
        // Rows other than the one at lastOffset are deleted outright; that row is kept and only
        // marked consumed, matching the pruning in onConsumed.
        if (item.offset != lastOffset) {
            TrxItemAdapter().delete(realm.strId, entityId)
            return
        }
        model.ecrTrxService.setConsumed(entityId, realm.strId) { error ->
            error?.let { Log.e(TAG, "Failed to set consumed with error ${it.message}") }
        }
    }

    internal fun unLock() {
        lock.withLock {
            lock.signalize()
        }
    }

    private fun resetLock() {
        lock.withLock {
            lock.reset()
        }
    }

    private fun lock() {
        lock.withLock {
            lock.waitForNotification()
        }
    }

    companion object {
        const val SYNC_DELAY_MILLIS = 1000L
        /**
         * Held in the companion object, so every instance of this service shares one lock.
         */
        private val lock = SynchronizationLock(false)
        private const val TAG = "EcrTrxSyncService"
    }
}
