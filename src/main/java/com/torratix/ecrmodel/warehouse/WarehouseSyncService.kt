/*
 * Runs warehouse-realm synchronization over a WebSocket or an HTTP pair of inbound and outbound
 * services, chosen by forceWsSync or forceHttpSync and defaulting to WebSocket. Every outbound
 * transaction made through withTransaction records its token twice: as a replay marker, which
 * inbound syncs use to skip the echo of that transaction, and as a barrier that holds back full
 * frame syncs until a barrier frame with the same token arrives. Results are announced as local
 * broadcasts, which awaitNextInboundSynchronization listens for. initialize() creates the handler
 * and registers the inbound service that is current at that moment with the transaction sync
 * service.
 */
package com.torratix.ecrmodel.warehouse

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

class WarehouseSyncService(model: Model) : Service(model) {

    /**
     * Token of the latest outbound transaction. While it is non-null the WebSocket inbound service
     * refuses full frame syncs, and only handleBarrierFrame clears it, when it sees an equal
     * barrier.
     */
    internal var inboundBarrier: String? = null
    /**
     * Token of the latest outbound transaction, compared with the token of inbound syncs that have
     * no content so the replay of that transaction can be skipped; null means nothing is pending.
     */
    internal var lastOutboundSyncToken: String? = null
    /**
     * Goes up by one for each outbound transaction and down by one for each inbound sync of either
     * kind; a value below zero during skipping resets the tracking.
     */
    internal var outboundSyncCounter = 0
    private var fullFrameRequestScheduled = false

    val handlerThread: HandlerThread = model.syncThread
    /**
     * Assigned in initialize(); reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var handler: Handler

    val inboundWSSyncService = object : InboundWSSyncService(model, Realms.WAREHOUSE.realm, handlerThread) {

        override fun onBeforeSync(token: String?, content: String?): Boolean {
            // Lowered before any filtering, so syncs that are accepted or skipped for their
            // content also count.
            outboundSyncCounter--
            Log.d("inboundSync", "onBeforeSync lastOutboundSyncToken " + lastOutboundSyncToken)
            var abort = false
            // also returns the non-null content, so the run block below executes only when content
            // is null; syncs with content are judged by the source markers alone and leave the
            // token tracking untouched.
            content?.also {
                // Skip incoming commands that originate from the android-source providers
                for (androidSource in listOf(
                        "android-source-stock-add-provider",
                        "android-source-action-add-provider",
                        "android-source-warehouse-add-provider",
                        "android-source-warehouse-document-add-provider",
                        "android-source-warehouse-document-item-add-provider",
                        "android-source-price-change-provider"
                )) {
                    if (content.contains(androidSource)) {
                        Log.d("InboundSyncService", "Synchronization aborted due to a ANDROID_SOURCE from onBeforeSync.")
                        abort = true
                        break
                    }
                }
            } ?: run {
                // Example: after one withTransaction with token A (counter 1), an inbound sync
                // with token A lowers the counter to 0, reaches the else branch, resets the
                // tracking and is skipped, whereas a first sync with token B would be accepted
                // with A still pending.
                when {
                    lastOutboundSyncToken == null -> {
                        // no sync was pending
                        outboundSyncCounter = 0
                        return true
                    }
                    token.isNullOrEmpty() || lastOutboundSyncToken.isNullOrEmpty() -> {
                        // token or lastOutboundSyncToken is null or empty
                    }
                    token != lastOutboundSyncToken -> {
                        // token differs from our own sync token
                        return true
                    }
                    else -> {
                        // we are in the process of skipping the replay of our own sync token
                    }
                }
                
                Log.d("inboundSync", "onBeforeSync lastOutboundSyncToken skip replay " + lastOutboundSyncToken)
                // An empty token or marker never matches, so tracking survives until the counter
                // goes negative: starting at 1, the first such sync leaves 0 and keeps the marker,
                // and the second leaves -1 and clears it; both are skipped.
                if (token.equals(lastOutboundSyncToken) || outboundSyncCounter < 0) {
                    // own token replayed or counter below zero: reset tracking
                    lastOutboundSyncToken = null
                    outboundSyncCounter = 0
                }
                Log.d("inboundSync", "onBeforeSync lastOutboundSyncToken before return " + lastOutboundSyncToken)
                abort = true
            }

            return !abort
        }

        // Set when a full frame sync was refused because a barrier was pending, so
        // handleBarrierFrame knows to request it again.
        var fullFrameAborted = false

        // Returning false refuses the full frame; the refusal is only remembered here, not
        // retried.
        override fun onBeforeFullFrameSync(): Boolean {
            // Hold full frame sync until the awaited barrier is received
            return if (inboundBarrier != null) {
                fullFrameAborted = true
                false
            } else {
                true
            }
        }

        override fun onAfterSync(token: String?) {
            super.onAfterSync(token)
            broadcastWareHouseChanged()
        }

        override fun handleBarrierFrame(barrier: String) {

            // Once the awaited barrier arrives, redo a full frame sync that was held back
            Log.d("InboundSyncService", "Received barrier '" + barrier
                    + "'. Waiting for barrier '" + inboundBarrier
                    + "'. Full frame aborted: " + fullFrameAborted)
            // A barrier that does not match the awaited one leaves the hold in place, but it is
            // still broadcast below.
            if (barrier == inboundBarrier) {
                inboundBarrier = null

                // The retry goes through whichever inbound service is current, so after
                // forceHttpSync an HTTP synchronize takes the place of the WebSocket full frame
                // request.
                if (fullFrameAborted) {
                    (inboundSyncService as? InboundWSSyncService)?.also {
                        Log.d("InboundSyncService", "fullFrameAborted $fullFrameAborted")
                        it.requestFullFrame()
                        fullFrameAborted = false
                    }
                    (inboundSyncService as? InboundHttpSyncService)?.also {
                        it.synchronize()
                        fullFrameAborted = false
                    }
                }
            }

            // Sent for every barrier, matching or not, which also wakes
            // awaitNextInboundSynchronization callers that wait without fullFrame.
            broadcastBarrierReceived(barrier)
        }

    }

    /**
     * Uses the warehouse sync queue endpoint with the same onBeforeSync filtering as the WebSocket
     * service, so the two copies must change together to keep echo skipping consistent; the full
     * frame and barrier hooks are not overridden here.
     */
    private val inboundHttpSyncService = object : InboundHttpSyncService(
        model,
        Realms.WAREHOUSE.realm,
        APIEndpoints.warehouseSyncQueue(),
        handlerThread
    ) {
        override fun onBeforeSync(token: String?, content: String?): Boolean {
            outboundSyncCounter--
            Log.d("inboundSync", "onBeforeSync lastOutboundSyncToken " + lastOutboundSyncToken)
            var abort = false
            content?.also {
                // Skip incoming commands that originate from the android-source providers
                for (androidSource in listOf(
                        "android-source-stock-add-provider",
                        "android-source-action-add-provider",
                        "android-source-warehouse-add-provider",
                        "android-source-warehouse-document-add-provider",
                        "android-source-warehouse-document-item-add-provider",
                        "android-source-price-change-provider"
                )) {
                    if (content.contains(androidSource)) {
                        Log.d("InboundHttpSyncService", "Synchronization aborted due to a ANDROID_SOURCE from onBeforeSync.")
                        abort = true
                        break
                    }
                }
            } ?: run {
                when {
                    lastOutboundSyncToken == null -> {
                        // no sync was pending
                        outboundSyncCounter = 0
                        return true
                    }
                    token.isNullOrEmpty() || lastOutboundSyncToken.isNullOrEmpty() -> {
                        // token or lastOutboundSyncToken is null or empty
                    }
                    token != lastOutboundSyncToken -> {
                        // token differs from our own sync token
                        return true
                    }
                    else -> {
                        // we are in the process of skipping the replay of our own sync token
                    }
                }

                Log.d("inboundSync", "onBeforeSync lastOutboundSyncToken skip replay " + lastOutboundSyncToken)
                if (token.equals(lastOutboundSyncToken) || outboundSyncCounter < 0) {
                    // own token replayed or counter below zero: reset tracking
                    lastOutboundSyncToken = null
                    outboundSyncCounter = 0
                }
                Log.d("inboundSync", "onBeforeSync lastOutboundSyncToken before return " + lastOutboundSyncToken)
                abort = true
            }
            return !abort
        }

        override fun onAfterSync(token: String?) {
            super.onAfterSync(token)
            broadcastWareHouseChanged()
        }
    }


    /**
     * The outbound counterparts; the HTTP one uses the warehouse put endpoint and the realm's
     * string id.
     */
    private var outboundWSSyncService = OutboundWSSyncService(model, Realms.WAREHOUSE.realm, handlerThread)
    private var outboundHttpSyncService = OutboundHttpSyncService(model, APIEndpoints.warehousePut(), Realms.WAREHOUSE.realm.strId, model.syncThread)

    /**
     * The current inbound service, WebSocket until forceHttpSync is called; the delegating methods
     * below use whichever service is current at call time.
     */
    internal var inboundSyncService: InboundSyncService = inboundWSSyncService
    var outboundSyncService: OutboundSyncService = outboundWSSyncService

    private var ecrTrxSyncService = EcrTrxSyncService(model, Realms.WAREHOUSE.realm, model.ecrTrxThread)

    /**
     * Initializes only the current pair, then replaces any earlier registration for the warehouse
     * realm id with the current inbound service; a service swapped in later is neither initialized
     * nor registered here.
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

    fun stop() {
        inboundSyncService.stop()
        outboundSyncService.stop()
    }

    private fun registerInboundSyncService() {
        ecrTrxSyncService.registerInboundSyncService(Realms.WAREHOUSE.realm.id, inboundSyncService)
    }

    private fun resetInboundSyncService() {
        ecrTrxSyncService.unregisterInboundSyncService(Realms.WAREHOUSE.realm.id)
    }

    companion object {
        const val TAG = "WarehouseSyncService"
    }

    /**
     * Swaps both directions at once; it affects initialization and registration only if called
     * before initialize().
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
     * Changes the delay only when the current inbound service is the HTTP one; otherwise the call
     * does nothing.
     */
    fun setSyncDelay(delay: Long) {
        (inboundSyncService as? InboundHttpSyncService)?.syncDelayMillis = delay
    }

    /**
     * The token is recorded inside the outbound transaction before body runs, so the barrier hold
     * and the replay skipping are in place before the change can come back inbound. Each call
     * overwrites the previous token, so only the latest transaction is tracked.
     */
    fun withTransaction(body: (MongoDBTransaction) -> Unit) {
        outboundSyncService.withTransaction {
            outboundSyncCounter++
            lastOutboundSyncToken = it.token
            inboundBarrier = it.token
            body(it)
        }
    }

    /**
     * Schedule completion handler to be run at next incoming synchronization
     * @param fullFrame true: waits for next full frame sync, false: waits for the next warehouse sync broadcast
     */
    @Synchronized
    fun awaitNextInboundSynchronization(fullFrame: Boolean, completion: (() -> Unit)) {
        // One receiver is registered for three actions, and unregistering it removes all three
        // filters, so completion runs for the first broadcast that qualifies and no later
        // broadcast reaches it.
        val broadcastManager = LocalBroadcastManager.getInstance(model.applicationContext)
        val listener = object: BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // With fullFrame true, changed and barrier broadcasts are ignored and the receiver
                // stays registered; with false, any of the three actions completes it.
                if (fullFrame) {
                    if (intent.action == Broadcasts.ACTION_WAREHOUSE_FULL_FRAME_DONE) {
                        broadcastManager.unregisterReceiver(this)
                        completion()
                    }
                }
                else {
                    broadcastManager.unregisterReceiver(this)
                    completion()
                }
            }
        }

        run {
            val filter = IntentFilter()
            filter.addAction(Broadcasts.ACTION_WAREHOUSE_CHANGED)
            filter.addCategory(Broadcasts.WAREHOUSE_SYNC_SERVICE)
            broadcastManager.registerReceiver(listener, filter)
        }
        run {
            val filter = IntentFilter()
            filter.addAction(Broadcasts.ACTION_WAREHOUSE_FULL_FRAME_DONE)
            filter.addCategory(Broadcasts.WAREHOUSE_SYNC_SERVICE)
            broadcastManager.registerReceiver(listener, filter)
        }
        run {
            val filter = IntentFilter()
            filter.addAction(Broadcasts.ACTION_BARRIER_RECEIVED)
            filter.addCategory(Broadcasts.WAREHOUSE_SYNC_SERVICE)
            broadcastManager.registerReceiver(listener, filter)
        }
    }

    fun synchronize() {
        inboundSyncService.synchronize()
    }

    fun didEverSynchronize() = inboundSyncService.didEverSynchronize()

    fun didEverFullySynchronize() = inboundSyncService.didEverFullySynchronize()

    /**
     * Action and extra names for the local broadcasts. Every sent intent carries the
     * WAREHOUSE_SYNC_SERVICE category, and the receivers' filters require it too.
     */
    object Broadcasts {
        const val ACTION_WAREHOUSE_CHANGED = "com.torratix.ecrmodel.WAREHOUSE_CHANGED"
        const val ACTION_WAREHOUSE_FULL_FRAME_DONE = "com.torratix.ecrmodel.WAREHOUSE_FULL_FRAME_DONE"
        const val ACTION_BARRIER_RECEIVED = "com.torratix.ecrmodel.WAREHOUSE_BARRIER_RECEIVED"
        const val WAREHOUSE_SYNC_SERVICE = "com.torratix.ecrmodel.WAREHOUSE_SYNC_SERVICE"
        const val EXTRA_BARRIER = "com.torratix.ecrmodel.WAREHOUSE_BARRIER"
        const val ACTION_WAREHOUSE_PROGRESS = "com.torratix.ecrmodel.ACTION_WAREHOUSE_PROGRESS"
        const val EXTRA_WAREHOUSE_PROGRESS_INITIAL = "com.torratix.ecrmodel.EXTRA_WAREHOUSE_PROGRESS_INITIAL"
        const val EXTRA_WAREHOUSE_PROGRESS = "com.torratix.ecrmodel.EXTRA_WAREHOUSE_PROGRESS"
    }

    /**
     * Sent after every accepted inbound sync of either service, from onAfterSync.
     */
    internal fun broadcastWareHouseChanged() {
        val intent = Intent()
        intent.action = Broadcasts.ACTION_WAREHOUSE_CHANGED
        intent.addCategory(Broadcasts.WAREHOUSE_SYNC_SERVICE)
        LocalBroadcastManager.getInstance(model.applicationContext).sendBroadcast(intent)
    }

    /**
     * Not called within this class, and it is the only broadcast that completes a waiter with
     * fullFrame set.
     */
    fun broadcastFullFrameDone() {
        val intent = Intent()
        intent.action = Broadcasts.ACTION_WAREHOUSE_FULL_FRAME_DONE
        intent.addCategory(Broadcasts.WAREHOUSE_SYNC_SERVICE)
        LocalBroadcastManager.getInstance(model.applicationContext).sendBroadcast(intent)
    }

    internal fun broadcastBarrierReceived(barrier: String) {
        val intent = Intent()
        intent.action = Broadcasts.ACTION_BARRIER_RECEIVED
        intent.addCategory(Broadcasts.WAREHOUSE_SYNC_SERVICE)
        // The barrier string travels in EXTRA_BARRIER so listeners can tell which token arrived.
        intent.putExtra(Broadcasts.EXTRA_BARRIER, barrier)
        LocalBroadcastManager.getInstance(model.applicationContext).sendBroadcast(intent)
    }

    /**
     * Either progress value may be null and is put into the intent as given.
     */
    fun broadcastWarehouseProgress(currentProgress: Double?, initialProgress: Double?) {
        val intent = Intent()
        intent.action = Broadcasts.ACTION_WAREHOUSE_PROGRESS
        intent.addCategory(Broadcasts.WAREHOUSE_SYNC_SERVICE)
        intent.putExtra(Broadcasts.EXTRA_WAREHOUSE_PROGRESS_INITIAL, initialProgress)
        intent.putExtra(Broadcasts.EXTRA_WAREHOUSE_PROGRESS, currentProgress)
        LocalBroadcastManager.getInstance(model.applicationContext).sendBroadcast(intent)
    }
}
