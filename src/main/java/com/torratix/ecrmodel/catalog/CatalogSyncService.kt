/*
 * Keeps the catalog realm in sync with a server by pairing one inbound and one outbound sync
 * service, WebSocket by default or HTTP after forceHttpSync, all on the model's sync thread. Local
 * writes go through withTransaction, which stores the transaction token as both the pending
 * outbound token and the inbound barrier. The inbound hooks use that shared state to skip frames
 * while local writes are outstanding and to hold back full frames until the barrier returns.
 * Applied changes, barriers and full-frame completion go out as local broadcasts, which
 * awaitNextInboundSynchronization waits on. Choose the transport, then call initialize, then
 * start.
 */
package com.torratix.ecrmodel.catalog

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

class CatalogSyncService(model: Model) : Service(model) {

    /**
     * The model's sync thread, shared by the inbound and outbound services built below.
     */
    val handlerThread: HandlerThread = model.syncThread
    /**
     * Created in initialize on the sync thread's looper; reading it before then throws.
     */
    lateinit var handler: Handler
    val inboundWSSyncService = object : InboundWSSyncService(model, Realms.CATALOG.realm, handlerThread) {

        // Set when a full frame is refused because a barrier is pending; handleBarrierFrame reads
        // it to ask for the frame again once that barrier arrives.
        var fullFrameAborted = false

        // Returns whether an inbound frame is applied. Sourced frames are dropped only if they
        // carry a listed marker. Unsourced frames are dropped while an outbound token is pending.
        // Example: one withTransaction gives counter 1 and token T. A frame with token U drops the
        // counter to 0 and is skipped. A frame with T drops it to -1, clears T, resets it to 0 and
        // is skipped. The next frame finds no token and is applied.
        override fun onBeforeSync(token: String?, source: String?): Boolean {
            // Decremented for every frame, sourced or not, so that frames received are counted
            // against transactions sent.
            outboundSyncCounter--
            if (source != null) {
                // Content carrying any of these Android source markers is not applied
                val abort = listOf("android-product-returnable packaging",
                        "android-product-product picker",
                        "android-product-product provider",
                        "android-product-action next product",
                        "android-product-variation",
                        "android-group-product group provider",
                        "android-group-returnable packaging",
                        "android-group-action next").any { source.contains(it) }
                if (abort) {
                    Log.d("InboundSyncService", "Synchronization aborted due to a ANDROID_SOURCE from onBeforeSync.")
                    return false
                }
            } else {
                if (lastOutboundSyncToken == null) {
                    outboundSyncCounter = 0
                    return true
                } else {
                    // A negative counter means more frames came in than transactions went out, so
                    // the pending token is also dropped even if its echo was never matched.
                    if (token.equals(lastOutboundSyncToken) || outboundSyncCounter < 0) {
                        lastOutboundSyncToken = null
                        outboundSyncCounter = 0
                    }
                    // The frame is skipped even when it clears the pending state, including the
                    // echo of our own write.
                    return false
                }
            }
            // Sourced content without a listed marker is applied.
            return true
        }

        // While a local write's barrier is outstanding, a full frame would overwrite state that
        // the server has not yet confirmed, so it is refused and remembered.
        override fun onBeforeFullFrameSync(): Boolean {
            if (inboundBarrier != null) {
                fullFrameAborted = true
                return false
            }
            return true
        }

        override fun onAfterSync(token: String?) {
            super.onAfterSync(token)
            broadcastCatalogChanged()
        }

        override fun handleBarrierFrame(barrier: String) {
            Log.d("InboundSyncService", "Received barrier '$barrier'. Waiting for barrier '$inboundBarrier'. Full frame aborted: $fullFrameAborted")
            // Only the barrier of the latest transaction releases the wait; other barriers are
            // still broadcast below.
            if (barrier == inboundBarrier) {
                inboundBarrier = null
                if (fullFrameAborted) {
                    (inboundSyncService as? InboundWSSyncService)?.let {
                        // Re-request the full frame through the transport that is currently
                        // selected: a WebSocket service asks for one, an HTTP service runs a sync.
                        it.requestFullFrame()
                        fullFrameAborted = false
                    }
                    (inboundSyncService as? InboundHttpSyncService)?.let {
                        it.synchronize()
                        fullFrameAborted = false
                    }
                }
            }
            // Every barrier is broadcast, matching or not, so waiters in
            // awaitNextInboundSynchronization wake on any barrier.
            broadcastBarrierReceived(barrier)
        }
    }

    /**
     * HTTP variant that polls the catalog sync queue. It filters frames like the WebSocket hook
     * but does not override the full-frame or barrier hooks.
     */
    private val inboundHttpSyncService = object : InboundHttpSyncService(
            model,
            Realms.CATALOG.realm,
            APIEndpoints.catalogSyncQueue(),
            handlerThread) {

        override fun onBeforeSync(token: String?, source: String?): Boolean {
            outboundSyncCounter--
            if (source != null) {
                // Content carrying any of these Android source markers is not applied
                val abort = listOf("android-product-returnable packaging",
                        "android-product-product picker",
                        "android-product-product provider",
                        "android-product-action next product",
                        "android-product-variation",
                        "android-group-product group provider",
                        "android-group-returnable packaging",
                        "android-group-action next").any { source.contains(it) }
                if (abort) {
                    Log.d("InboundHttpSyncService", "Synchronization aborted due to a ANDROID_SOURCE from onBeforeSync.")
                    return false
                }
            } else {
                if (lastOutboundSyncToken == null) {
                    outboundSyncCounter = 0
                    return true
                } else {
                    if (token.equals(lastOutboundSyncToken)
                            || outboundSyncCounter < 0) {
                        lastOutboundSyncToken = null
                        outboundSyncCounter = 0
                    }
                    return false
                }
            }
            return true
        }

        override fun onAfterSync(token: String?) {
            super.onAfterSync(token)
            broadcastCatalogChanged()
        }
    }

    /**
     * The outbound services are plain instances; only the inbound ones need the catalog-specific
     * hooks.
     */
    private var outboundWSSyncService = OutboundWSSyncService(model, Realms.CATALOG.realm, handlerThread)
    private var outboundHttpSyncService = OutboundHttpSyncService(model, APIEndpoints.catalogPut(), Realms.CATALOG.realm.strId, handlerThread)

    /**
     * Only the selected pair is initialized, started, stopped and used for transactions.
     */
    private var inboundSyncService: InboundSyncService = inboundWSSyncService
    private var outboundSyncService: OutboundSyncService = outboundWSSyncService

    /**
     * Runs on its own thread and is handed the selected inbound service for the catalog realm id.
     */
    private var ecrTrxSyncService = EcrTrxSyncService(model, Realms.CATALOG.realm, model.ecrTrxThread)

    private var fullFrameRequestScheduled: Boolean = false
    /**
     * Token of the last local transaction whose echo has not yet been seen; while it is set,
     * unsourced inbound frames are skipped.
     */
    internal var lastOutboundSyncToken: String? = null
    /**
     * Barrier token awaited from the server; it holds back full frames until handleBarrierFrame
     * matches it.
     */
    internal var inboundBarrier: String? = null
    /**
     * Local transactions sent minus inbound frames received; it goes negative once more frames
     * have arrived than writes were made.
     */
    internal var outboundSyncCounter = 0

    fun getInboundSyncService(): InboundSyncService {
        return inboundSyncService
    }

    /**
     * Swaps the service without initializing or registering it, so call it before initialize.
     */
    fun setInboundSyncService(inboundSyncService: InboundSyncService) {
        this.inboundSyncService = inboundSyncService
    }

    fun getOutboundSyncService(): OutboundSyncService {
        return outboundSyncService
    }

    fun setOutboundSyncService(outboundSyncService: OutboundSyncService) {
        this.outboundSyncService = outboundSyncService
    }

    /**
     * Switches both directions together; as with the setters, do this before initialize.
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
     * The handler and the current pair must be set up before start; registration uses whichever
     * inbound service is selected at this point.
     */
    fun initialize() {
        handler = Handler(handlerThread.looper)
        inboundSyncService.initialize()
        outboundSyncService.initialize()

        // Unregistering first makes the realm id map only to the current inbound service.
        resetInboundSyncService()
        registerInboundSyncService()
    }

    fun start() {
        inboundSyncService.start()
        outboundSyncService.start()
        ecrTrxSyncService.start()
    }

    /**
     * The ecrTrx service started in start is left running here.
     */
    fun stop() {
        inboundSyncService.stop()
        outboundSyncService.stop()
    }

    private fun registerInboundSyncService() {
        ecrTrxSyncService.registerInboundSyncService(Realms.CATALOG.realm.id, inboundSyncService)
    }

    private fun resetInboundSyncService() {
        ecrTrxSyncService.unregisterInboundSyncService(Realms.CATALOG.realm.id)

    }

    /**
     * Has no effect unless the HTTP inbound service is selected.
     */
    fun setSyncDelay(delay: Long) {
        (inboundSyncService as? InboundHttpSyncService)?.syncDelayMillis = delay
    }

    /**
     * Marks the write as pending before body runs, so inbound frames received meanwhile are
     * already filtered and full frames already held back.
     */
    fun withTransaction(body: (MongoDBTransaction) -> Unit) {
        outboundSyncService.withTransaction({
            outboundSyncCounter++
            lastOutboundSyncToken = it.token
            inboundBarrier = it.token
            body(it)
        })
    }

    /**
     * Calls completion once, then unregisters. With fullFrame set, only the full-frame-done
     * broadcast counts; otherwise the first catalog-changed, full-frame-done or barrier broadcast
     * does.
     */
    @Synchronized
    fun awaitNextInboundSynchronization(fullFrame: Boolean, completion: () -> Unit) {
        val broadcastManager = LocalBroadcastManager.getInstance(model.applicationContext)
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (fullFrame) {
                    if (intent.action == Broadcasts.ACTION_CATALOG_FULL_FRAME_DONE) {
                        broadcastManager.unregisterReceiver(this)
                        completion()
                    }
                } else {
                    broadcastManager.unregisterReceiver(this)
                    completion()
                }

            }
        }
        // The one receiver is registered for three actions; a single unregisterReceiver call
        // removes all three registrations.
        broadcastManager.registerReceiver(receiver, IntentFilter(Broadcasts.ACTION_CATALOG_CHANGED).apply { addCategory(Broadcasts.CATEGORY_CATALOG_SYNC_SERVICE) })
        broadcastManager.registerReceiver(receiver, IntentFilter(Broadcasts.ACTION_CATALOG_FULL_FRAME_DONE).apply { addCategory(Broadcasts.CATEGORY_CATALOG_SYNC_SERVICE) })
        broadcastManager.registerReceiver(receiver, IntentFilter(Broadcasts.ACTION_BARRIER_RECEIVED).apply { addCategory(Broadcasts.CATEGORY_CATALOG_SYNC_SERVICE) })
    }

    /**
     * Delegates to whichever inbound service is selected, WebSocket or HTTP.
     */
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
     * Sent after each applied inbound sync; it wakes non-full-frame waiters.
     */
    private fun broadcastCatalogChanged() {
        val intent = Intent()
        intent.action = Broadcasts.ACTION_CATALOG_CHANGED
        intent.addCategory(Broadcasts.CATEGORY_CATALOG_SYNC_SERVICE)

        LocalBroadcastManager.getInstance(model.applicationContext).sendBroadcast(intent)
    }

    /**
     * The only sender of full-frame-done; waiters with fullFrame set stay registered until it is
     * called.
     */
    fun broadcastFullFrameDone() {
        val intent = Intent()
        intent.action = Broadcasts.ACTION_CATALOG_FULL_FRAME_DONE
        intent.addCategory(Broadcasts.CATEGORY_CATALOG_SYNC_SERVICE)

        LocalBroadcastManager.getInstance(model.applicationContext).sendBroadcast(intent)
    }

    /**
     * Reports catalog sync progress; initialProgress may be null.
     */
    fun broadcastCatalogProgress(progress: Double, initialProgress: Double?) {
        val intent = Intent()
        intent.action = Broadcasts.ACTION_CATALOG_PROGRESS
        intent.addCategory(Broadcasts.CATEGORY_CATALOG_SYNC_SERVICE)
        intent.putExtra(Broadcasts.EXTRA_CATALOG_PROGRESS, progress)
        intent.putExtra(Broadcasts.EXTRA_CATALOG_PROGRESS_INITIAL, initialProgress)

        LocalBroadcastManager.getInstance(model.applicationContext).sendBroadcast(intent)
    }

    private fun broadcastBarrierReceived(barrier: String) {
        val intent = Intent()
        intent.action = Broadcasts.ACTION_BARRIER_RECEIVED
        intent.addCategory(Broadcasts.CATEGORY_CATALOG_SYNC_SERVICE)
        intent.putExtra(Broadcasts.EXTRA_BARRIER, barrier)

        LocalBroadcastManager.getInstance(model.applicationContext).sendBroadcast(intent)
    }

    /**
     * Every broadcast carries the catalog sync category, and receivers here filter on both action
     * and category.
     */
    object Broadcasts {
        const val ACTION_CATALOG_CHANGED = "com.torratix.ecrmodel.CATALOG_CHANGED"
        const val ACTION_CATALOG_FULL_FRAME_DONE = "com.torratix.ecrmodel.CATALOG_FULL_FRAME_DONE"
        const val ACTION_CATALOG_PROGRESS = "com.torratix.ecrmodel.ACTION_CATALOG_PROGRESS"

        const val ACTION_BARRIER_RECEIVED = "com.torratix.ecrmodel.CATALOG_BARRIER_RECEIVED"

        const val EXTRA_CATALOG_PROGRESS = "com.torratix.ecrmodel.EXTRA_CATALOG_PROGRESS"
        const val EXTRA_CATALOG_PROGRESS_INITIAL = "com.torratix.ecrmodel.EXTRA_CATALOG_PROGRESS_INITIAL"

        const val EXTRA_BARRIER = "com.torratix.ecrmodel.CATALOG_BARRIER"

        const val CATEGORY_CATALOG_SYNC_SERVICE = "com.torratix.ecrmodel.CATALOG_SYNC_SERVICE"
    }

    companion object {
        const val TAG = "CatalogSyncService"
    }
}
