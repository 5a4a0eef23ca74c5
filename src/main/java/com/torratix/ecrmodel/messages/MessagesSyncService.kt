/*
 * Keeps the messages realm in sync through one active inbound and one active outbound service,
 * either the WebSocket pair or the HTTP pair, which forceHttpSync and forceWsSync swap. initialize
 * must run before start: it creates the handler on the sync thread, initializes both active
 * services and registers the inbound one with EcrTrxSyncService. withTransaction stores each
 * outbound transaction token as the last outbound token and as the awaited barrier, and raises a
 * counter. The inbound onBeforeSync hooks read that state to skip echoes of local writes, and the
 * WebSocket hooks hold back full frames until the barrier arrives. Results go out as local
 * broadcasts, which awaitNextInboundSynchronization listens for.
 */
package com.torratix.ecrmodel.messages

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import android.os.HandlerThread
import android.util.Log

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.Service
import com.torratix.ecrmodel.api.APIEndpoints
import com.torratix.ecrmodel.storage.MongoDBTransaction
import com.torratix.ecrmodel.storage.ecrtrx.EcrTrxSyncService
import com.torratix.ecrmodel.sync.InboundHttpSyncService
import com.torratix.ecrmodel.sync.InboundSyncService
import com.torratix.ecrmodel.sync.InboundWSSyncService
import com.torratix.ecrmodel.sync.OutboundHttpSyncService
import com.torratix.ecrmodel.sync.OutboundSyncService
import com.torratix.ecrmodel.sync.OutboundWSSyncService
import com.torratix.ecrmodel.sync.Realms

class MessagesSyncService(model: Model) : Service(model) {
    val handlerThread: HandlerThread = model.syncThread
    val inboundWSSyncService = object : InboundWSSyncService(model, Realms.MESSAGES.realm, handlerThread) {
        // Set when a full frame was refused because a barrier was still pending; cleared once
        // handleBarrierFrame asks for the full frame again.
        var fullFrameAborted = false

        override fun onAfterSync(token: String?) {
            super.onAfterSync(token)
            broadcastMessageChanged()
        }

        // A return of false skips this inbound sync. When content is present, the answer depends
        // only on whether it contains the android-source marker. Without content, the sync runs
        // only if no outbound token is pending.
        override fun onBeforeSync(token: String?, content: String?): Boolean {
            // Decrement counter
            outboundSyncCounter--

            content?.let {
                // Don't sync if it's an android sourced source not of our own.
                val skipSync = it.contains("android-source-messages-read-provider")
                if (skipSync) {
                    Log.d("InboundSyncService", "Synchronization aborted due to a ANDROID_SOURCE from onBeforeSync.")
                }
                return !skipSync
            }
            // Example: one withTransaction leaves counter 1 and token T. An inbound sync with
            // token T brings the counter to 0, matches T, clears the token and is skipped. The
            // next inbound sync finds no token and runs.
            if (lastOutboundSyncToken == null) {
                outboundSyncCounter = 0
                return true
            } else {
                // A negative counter means more inbound syncs than outbound transactions were
                // seen, so the pending state is dropped. The current sync is skipped either way.
                if (token.equals(lastOutboundSyncToken) || outboundSyncCounter < 0) {
                    lastOutboundSyncToken = null
                    outboundSyncCounter = 0
                }
                return false
            }
        }

        // Refuses the full frame while inboundBarrier is set and records this, so the frame can be
        // requested again when the barrier arrives.
        override fun onBeforeFullFrameSync(): Boolean {
            // Postpone the full frame while a barrier is still awaited
            if (inboundBarrier != null) {
                fullFrameAborted = true
                return false
            }
            return true
        }

        // Only the barrier equal to the token from the latest withTransaction clears
        // inboundBarrier. A postponed full frame is then replayed through whichever inbound
        // service is active. The barrier is broadcast whether it matched or not.
        override fun handleBarrierFrame(barrier: String) {
            Log.d(
                "InboundSyncService",
                "Received barrier '${barrier}'. Waiting for barrier '$inboundBarrier'. Full frame aborted: $fullFrameAborted"
            )
            if (barrier == inboundBarrier) {
                inboundBarrier = null
                if (fullFrameAborted) {
                    (inboundSyncService as? InboundWSSyncService)?.let {
                        it.requestFullFrame()
                        fullFrameAborted = false
                    }
                    (inboundSyncService as? InboundHttpSyncService)?.let {
                        it.synchronize()
                        fullFrameAborted = false
                    }
                }
            }
            broadcastBarrierReceived(barrier)
        }
    }

    private var outboundWSSyncService = OutboundWSSyncService(
        model,
        Realms.MESSAGES.realm,
        handlerThread
    )

    /**
     * The WebSocket service is active by default. Only forceHttpSync and forceWsSync change this.
     */
    internal var inboundSyncService: InboundSyncService = inboundWSSyncService

    var outboundSyncService: OutboundSyncService = outboundWSSyncService

    private var fullFrameRequestScheduled = false

    /**
     * Token of the latest outbound transaction. onBeforeSync clears it once a matching inbound
     * sync arrives or the counter drops below zero.
     */
    internal var lastOutboundSyncToken: String? = null

    /**
     * Holds the same token, but only a matching barrier frame clears it. While it is set, the
     * WebSocket service postpones full frames.
     */
    internal var inboundBarrier: String? = null
    /**
     * Goes up once per withTransaction and down once per inbound onBeforeSync call.
     */
    internal var outboundSyncCounter = 0

    /**
     * Assigned in initialize; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var handler: Handler

    /**
     * Runs on model.ecrTrxThread, not the sync thread, and passes inbound data to the service
     * registered under the messages realm id.
     */
    private var ecrTrxSyncService = EcrTrxSyncService(
        model,
        Realms.MESSAGES.realm,
        model.ecrTrxThread
    )

    private var outboundHttpSyncService = OutboundHttpSyncService(
        model,
        APIEndpoints.messagesPut(),
        Realms.MESSAGES.realm.strId,
        model.syncThread
    )

    /**
     * Uses the same echo filter as the WebSocket service but overrides no barrier or full-frame
     * hooks.
     */
    private val inboundHttpSyncService: InboundHttpSyncService = object : InboundHttpSyncService(
        model, Realms.MESSAGES.realm,
        APIEndpoints.messagesSyncQueue(),
        handlerThread
    ) {
        override fun onAfterSync(token: String?) {
            super.onAfterSync(token)
            broadcastMessageChanged()
        }

        override fun onBeforeSync(token: String?, content: String?): Boolean {
            // Decrement counter
            outboundSyncCounter--

            content?.let {
                // Don't sync if it's an android sourced source not of our own.
                val skipSync = it.contains("android-source-messages-read-provider")
                if (skipSync) {
                    Log.d(
                        "InboundHttpSyncService",
                        "Synchronization aborted due to a ANDROID_SOURCE from onBeforeSync."
                    )
                }
                return !skipSync
            }
            if (lastOutboundSyncToken == null) {
                outboundSyncCounter = 0
                return true
            } else {
                if (token.equals(lastOutboundSyncToken) || outboundSyncCounter < 0) {
                    lastOutboundSyncToken = null
                    outboundSyncCounter = 0
                }
                return false
            }
        }
    }

    /**
     * Any earlier registration for the realm id is removed before the current inbound service is
     * registered. A later swap does not change this registration.
     */
    fun initialize() {
        handler = Handler(handlerThread.looper)
        inboundSyncService.initialize()
        outboundSyncService.initialize()
        resetInboundSyncService()
        registerInboundSyncService()
    }

    fun start() {
        inboundSyncService.start()
        outboundSyncService.start()
        ecrTrxSyncService.start()
    }

    /**
     * Stops only the active pair; ecrTrxSyncService keeps running.
     */
    fun stop() {
        inboundSyncService.stop()
        outboundSyncService.stop()
    }

    private fun registerInboundSyncService() {
        ecrTrxSyncService.registerInboundSyncService(Realms.MESSAGES.realm.id, inboundSyncService)
    }

    private fun resetInboundSyncService() {
        ecrTrxSyncService.unregisterInboundSyncService(Realms.MESSAGES.realm.id)
    }

    /**
     * Only the HTTP inbound service has a delay, so while WebSocket is active this does nothing.
     */
    fun setSyncDelay(delay: Long) {
        when (inboundSyncService) {
            is InboundHttpSyncService -> (inboundSyncService as InboundHttpSyncService).syncDelayMillis = delay
        }
    }

    /**
     * The token is recorded before body runs, so the echo filter and barrier are armed for the
     * inbound data this transaction causes.
     */
    fun withTransaction(body: (transaction: MongoDBTransaction) -> Unit) {
        outboundSyncService.withTransaction {
            outboundSyncCounter++
            lastOutboundSyncToken = it.token
            inboundBarrier = it.token
            body(it)
        }
    }

    @Synchronized
    fun awaitNextInboundSynchronization(fullFrame: Boolean, completion: () -> Unit) {
        val localBroadcastManager = LocalBroadcastManager.getInstance(model.applicationContext)
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (fullFrame) {
                    when (intent.action) {
                        Broadcasts.ACTION_MESSAGE_FULL_FRAME_DONE -> {
                            localBroadcastManager.unregisterReceiver(this)
                            completion.invoke()
                        }
                    }
                } else {
                    localBroadcastManager.unregisterReceiver(this)
                    completion.invoke()
                }
            }
        }

        // Each filter also requires the MESSAGE_SYNC_SERVICE category, which every broadcast sent
        // by this class adds.
        val messageChangedFilter = IntentFilter()
        messageChangedFilter.addAction(Broadcasts.ACTION_MESSAGE_CHANGED)
        messageChangedFilter.addCategory(Broadcasts.MESSAGE_SYNC_SERVICE)
        localBroadcastManager.registerReceiver(receiver, messageChangedFilter)

        val fullFrameFilter = IntentFilter()
        fullFrameFilter.addAction(Broadcasts.ACTION_MESSAGE_FULL_FRAME_DONE)
        fullFrameFilter.addCategory(Broadcasts.MESSAGE_SYNC_SERVICE)
        localBroadcastManager.registerReceiver(receiver, fullFrameFilter)

        val barrierFilter = IntentFilter()
        barrierFilter.addAction(Broadcasts.ACTION_BARRIER_RECEIVED)
        barrierFilter.addCategory(Broadcasts.MESSAGE_SYNC_SERVICE)
        localBroadcastManager.registerReceiver(receiver, barrierFilter)
    }

    fun synchronize() {
        inboundSyncService.synchronize()
    }

    fun didEverSynchronize(): Boolean {
        return inboundSyncService.didEverSynchronize()
    }

    fun didEverFullySynchronize(): Boolean {
        return inboundSyncService.didEverFullySynchronize()
    }

    /**
     * Both onAfterSync hooks call this after each applied inbound sync.
     */
    internal fun broadcastMessageChanged() {
        val intent = Intent()
        intent.action = Broadcasts.ACTION_MESSAGE_CHANGED
        intent.addCategory(Broadcasts.MESSAGE_SYNC_SERVICE)
        val localBroadcastManager = LocalBroadcastManager.getInstance(model.applicationContext)
        localBroadcastManager.sendBroadcast(intent)
    }

    /**
     * awaitNextInboundSynchronization with fullFrame true waits for this action.
     */
    fun broadcastMessageFullFrameDone() {
        val intent = Intent()
        intent.action = Broadcasts.ACTION_MESSAGE_FULL_FRAME_DONE
        intent.addCategory(Broadcasts.MESSAGE_SYNC_SERVICE)
        LocalBroadcastManager
            .getInstance(model.applicationContext)
            .sendBroadcast(intent)
    }

    /**
     * The barrier string travels under EXTRA_BARRIER, so receivers can tell which barrier arrived.
     */
    internal fun broadcastBarrierReceived(barrier: String) {
        val intent = Intent()
        intent.action = Broadcasts.ACTION_BARRIER_RECEIVED
        intent.addCategory(Broadcasts.MESSAGE_SYNC_SERVICE)
        intent.putExtra(Broadcasts.EXTRA_BARRIER, barrier)
        LocalBroadcastManager
            .getInstance(model.applicationContext)
            .sendBroadcast(intent)
    }

    /**
     * Receivers read the values under EXTRA_MESSAGE_PROGRESS_INITIAL and EXTRA_MESSAGE_PROGRESS.
     */
    fun broadcastLedgerProgress(currentProgress: Double?, initialProgress: Double?) {
        val intent = Intent()
        intent.action = Broadcasts.ACTION_MESSAGE_PROGRESS
        intent.addCategory(Broadcasts.MESSAGE_SYNC_SERVICE)
        intent.putExtra(Broadcasts.EXTRA_MESSAGE_PROGRESS_INITIAL, initialProgress)
        intent.putExtra(Broadcasts.EXTRA_MESSAGE_PROGRESS, currentProgress)
        LocalBroadcastManager
            .getInstance(model.applicationContext)
            .sendBroadcast(intent)
    }

    /**
     * Swaps only the references. The previous services are not stopped, the new ones are not
     * initialized or started here, and the EcrTrxSyncService registration keeps the inbound
     * service chosen in initialize.
     */
    fun forceHttpSync() {
        inboundSyncService = inboundHttpSyncService
        outboundSyncService = outboundHttpSyncService
    }

    fun forceWsSync() {
        inboundSyncService = inboundWSSyncService
        outboundSyncService = outboundWSSyncService
    }

    /**
     * Intent actions and extras for this service's local broadcasts; MESSAGE_SYNC_SERVICE is the
     * category each of them carries.
     */
    object Broadcasts {
        const val ACTION_MESSAGE_PROGRESS = "com.torratix.ecrmodel.ACTION_MESSAGE_PROGRESS"
        const val ACTION_MESSAGE_CHANGED = "com.torratix.ecrmodel.MESSAGE_CHANGED"
        const val ACTION_MESSAGE_FULL_FRAME_DONE = "com.torratix.ecrmodel.MESSAGE_FULL_FRAME_DONE"
        const val ACTION_BARRIER_RECEIVED = "com.torratix.ecrmodel.MESSAGE_BARRIER_RECEIVED"
        const val EXTRA_BARRIER = "com.torratix.ecrmodel.MESSAGE_BARRIER"
        const val EXTRA_MESSAGE_PROGRESS = "com.torratix.ecrmodel.EXTRA_MESSAGE_PROGRESS"
        const val EXTRA_MESSAGE_PROGRESS_INITIAL = "com.torratix.ecrmodel.EXTRA_MESSAGE_PROGRESS_INITIAL"
        const val MESSAGE_SYNC_SERVICE = "com.torratix.ecrmodel.MESSAGE_SYNC_SERVICE"
    }

    companion object {
        const val TAG = "MessageSyncService"
    }
}
