package com.torratix.ecrmodel.partner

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

class PartnerSyncService (model: Model) : Service(model) {
    object Broadcasts {
        const val ACTION_PARTNER_CHANGED = "com.torratix.ecrmodel.PARTNER_CHANGED"
        const val ACTION_PARTNER_FULL_FRAME_DONE = "com.torratix.ecrmodel.PARTNER_FULL_FRAME_DONE"
        const val ACTION_BARRIER_RECEIVED = "com.torratix.ecrmodel.PARTNER_BARRIER_RECEIVED"

        const val ACTION_PARTNER_PROGRESS = "com.torratix.ecrmodel.ACTION_PARTNER_PROGRESS"
        const val EXTRA_ACTION_PARTNER_INITIAL_PROG = "com.torratix.ecrmodel.EXTRA_ACTION_PARTNER_INITIAL_PROG"
        const val EXTRA_ACTION_PARTNER_PROGRESS = "com.torratix.ecrmodel.EXTRA_ACTION_PARTNER_PROGRESS"

        const val EXTRA_BARRIER = "com.torratix.ecrmodel.PARTNER_BARRIER"

        const val PARTNER_SYNC_SERVICE = "com.torratix.ecrmodel.PARTNER_SYNC_SERVICE"
    }

    companion object {
        const val TAG = "PartnerSyncService"
    }

    private var fullFrameRequestScheduled = false
    val handlerThread = model.syncThread
    lateinit var handler: Handler

    // The inbound services hook into `onBeforeSync` and `onAfterSync` to coordinate
    // with pending outbound syncs and barriers.
    val inboundWSSyncService = object : InboundWSSyncService(model,
        Realms.PARTNER.realm,
        handlerThread
    ) {
        var fullFrameAborted = false

        // Every applied inbound change is re-announced as ACTION_PARTNER_CHANGED, which is what
        // awaitNextInboundSynchronization listens for when fullFrame is false.
        override fun onAfterSync(token: String?) {
            super.onAfterSync(token)
            broadcastPartnerChanged()
        }

        override fun onBeforeSync(token: String?, content: String?): Boolean {
            // The counter is decremented on every inbound frame, including ones that are later
            // allowed, so a pending outbound token is given up once more frames arrive than
            // outbound transactions were opened.
            outboundSyncCounter--

            // Make sure we do not react to the ANDROID_SOURCE type of payloads.
            if (content != null) {
                // The payload is tested by substring, so the marker anywhere in the content, even
                // inside a field value, rejects the sync.
                if (content.contains("android-source-partner-add-provider")) {
                    Log.d(TAG, "Synchronization aborted due to a ANDROID_SOURCE from onBeforeSync.")
                    return false
                }

                // Otherwise, this is a regular inbound sync.
                return true
            }

            // No outbound sync is pending: reset the counter and allow the sync.
            if (lastOutboundSyncToken == null) {
                outboundSyncCounter = 0
                return true
            }

            // Clear the pending outbound state once the server acknowledges the submitted
            // sync token, or when the outbound counter runs out.
            if (token == lastOutboundSyncToken || outboundSyncCounter < 0) {
                // Both fields are cleared together; a cleared token alone would leave a negative
                // counter that the next frame would reset anyway, but keeping them in step avoids
                // relying on that.
                lastOutboundSyncToken = null
                outboundSyncCounter = 0
            }

            // An outbound sync was pending, so skip this inbound sync.
            return false
        }

        override fun onBeforeFullFrameSync(): Boolean {
            // Prevent the execution of the full frame sync while waiting for a barrier.
            if (inboundBarrier != null) {
                // Remembered so that handleBarrierFrame can replay the skipped full frame once the
                // awaited barrier arrives.
                fullFrameAborted = true
                return false
            }

            return true
        }

        override fun handleBarrierFrame(barrier: String) {
            Log.d(
                InboundSyncService.TAG,
                "Received barrier '$barrier'. Waiting for barrier '$inboundBarrier'. Full frame aborted: $fullFrameAborted"
            )
            // Only the barrier set by the most recent withTransaction releases the wait; older
            // barriers are still broadcast but leave inboundBarrier untouched.
            if (barrier == inboundBarrier) {
                inboundBarrier = null
                if (fullFrameAborted) {
                    // This checks the service currently selected by forceHttpSync or forceWsSync,
                    // not this object, so the replayed full frame goes through whichever transport
                    // is active.
                    when(inboundSyncService) {
                        is InboundWSSyncService -> {
                            (inboundSyncService as InboundWSSyncService).requestFullFrame()
                            fullFrameAborted = false
                        }
                        is InboundHttpSyncService -> {
                            (inboundSyncService as InboundHttpSyncService).synchronize()
                            fullFrameAborted = false
                        }
                    }
                }
            }

            // Sent for every barrier, matching or not, so listeners see all barriers and must
            // compare EXTRA_BARRIER themselves.
            broadcastBarrierReceived(barrier)
        }
    }

    private val inboundHttpSyncService = object : InboundHttpSyncService(model,
        Realms.PARTNER.realm,
        APIEndpoints.partnerSyncQueue(),
        handlerThread
    ) {
        override fun onAfterSync(token: String?) {
            super.onAfterSync(token)
            broadcastPartnerChanged()
        }

        override fun onBeforeSync(token: String?, content: String?): Boolean {
            // Same gating as the WebSocket variant; both objects share the outer counter and
            // token, so switching transport keeps the pending outbound state.
            outboundSyncCounter--

            // Make sure we do not react to the ANDROID_SOURCE type of payloads.
            if (content != null) {
                if (content.contains("android-source-partner-add-provider")) {
                    Log.d(TAG, "Synchronization aborted due to a ANDROID_SOURCE from onBeforeSync.")
                    return false
                }

                // Otherwise, this is a regular inbound sync.
                return true
            }

            // No outbound sync is pending: reset the counter and allow the sync.
            if (lastOutboundSyncToken == null) {
                outboundSyncCounter = 0
                return true
            }

            // Clear the pending outbound state once the server acknowledges the submitted
            // sync token, or when the outbound counter runs out.
            if (token == lastOutboundSyncToken || outboundSyncCounter < 0) {
                lastOutboundSyncToken = null
                outboundSyncCounter = 0
            }

            // An outbound sync was pending, so skip this inbound sync.
            return false
        }

    }
    private val outboundWSSyncService = OutboundWSSyncService(model,
        Realms.PARTNER.realm,
        handlerThread
    )
    private val outboundHttpSyncService = OutboundHttpSyncService(model,
        APIEndpoints.partnerPut(),
        Realms.PARTNER.realm.strId,
        model.syncThread
    )

    /**
     * The WebSocket pair is the default until forceHttpSync is called.
     */
    private var inboundSyncService: InboundSyncService = inboundWSSyncService
    var outboundSyncService: OutboundSyncService = outboundWSSyncService

    private val ecrTrxSyncService = EcrTrxSyncService(model,
        Realms.PARTNER.realm,
        model.ecrTrxThread
    )

    /**
     * Number of outbound transactions opened but not yet matched by inbound frames; onBeforeSync
     * may drive it below zero, which is treated as exhausted.
     */
    private var outboundSyncCounter = 0
    private var lastOutboundSyncToken: String? = null

    private var inboundBarrier: String? = null

    fun initialize() {
        // The handler must be created before the services start, since it is lateinit and binds to
        // the shared sync thread's looper.
        handler = Handler(handlerThread.looper)

        inboundSyncService.initialize()
        outboundSyncService.initialize()

        // Unregistering first keeps a second initialize from leaving a stale registration for the
        // partner realm before registering the current service.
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
        // Only the service selected at this moment is registered; calling forceHttpSync or
        // forceWsSync afterwards does not update this registration.
        ecrTrxSyncService.registerInboundSyncService(
            Realms.PARTNER.realm.id,
            inboundSyncService
        )
    }
    private fun resetInboundSyncService() {
        ecrTrxSyncService.unregisterInboundSyncService(Realms.PARTNER.realm.id)
    }

    fun forceHttpSync() {
        // Swapping does not stop, initialize or re-register the services, so this should be called
        // before initialize and start.
        inboundSyncService = inboundHttpSyncService
        outboundSyncService = outboundHttpSyncService
    }

    fun forceWsSync() {
        inboundSyncService = inboundWSSyncService
        outboundSyncService = outboundWSSyncService
    }

    fun setSyncDelay(delay: Long) {
        // Has no effect while the WebSocket service is active.
        if(inboundSyncService is InboundHttpSyncService)
            (inboundSyncService as InboundHttpSyncService).syncDelayMillis = delay
    }

    fun withTransaction(body: (MongoDBTransaction) -> Unit) {
        outboundSyncService.withTransaction { transaction ->
            outboundSyncCounter += 1
            lastOutboundSyncToken = transaction.token
            // The transaction token doubles as the barrier; full frames are held back until a
            // barrier with this exact token is received.
            inboundBarrier = transaction.token
            body(transaction)
        }
    }

    /**
     * Synchronized only guards the registration; the callback itself runs later on the main looper
     * via LocalBroadcastManager.
     */
    @Synchronized
    fun awaitNextInboundSynchronization(fullFrame: Boolean, completion: () -> Unit) {
        // Register an observer to receive a callback when something gets
        // synchronized so we know that our changes were synchronized to MongoDB.
        val localBroadcastManager = LocalBroadcastManager.getInstance(model.applicationContext)
        val receiver = object: BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // With fullFrame set, partner-changed and barrier broadcasts are ignored and the
                // receiver stays registered until a full frame finishes.
                if(fullFrame && intent.action == Broadcasts.ACTION_PARTNER_FULL_FRAME_DONE) {
                    // One receiver is registered under three filters; a single unregister removes
                    // it from all of them, so completion runs at most once per call.
                    localBroadcastManager.unregisterReceiver(this)
                    completion()
                } else if(!fullFrame) {
                    // Unregister the listener
                    // to avoid recursively calling the completion
                    // target.
                    localBroadcastManager.unregisterReceiver(this)
                    completion()
                }
            }
        }

        // Watch for partner changes.
        val partnerChangedBroadcastIntentFilter = IntentFilter()
        partnerChangedBroadcastIntentFilter.addAction(Broadcasts.ACTION_PARTNER_CHANGED)
        partnerChangedBroadcastIntentFilter.addCategory(Broadcasts.PARTNER_SYNC_SERVICE)
        // Every filter needs the PARTNER_SYNC_SERVICE category because the broadcasts below always
        // add it; an intent without that category would not match.
        localBroadcastManager.registerReceiver(receiver, partnerChangedBroadcastIntentFilter)

        // Watch for full-frame completions.
        val partnerFullFrameDoneBroadcastIntentFilter = IntentFilter ()
        partnerFullFrameDoneBroadcastIntentFilter.addAction(Broadcasts.ACTION_PARTNER_FULL_FRAME_DONE)
        partnerFullFrameDoneBroadcastIntentFilter.addCategory(Broadcasts.PARTNER_SYNC_SERVICE)
        localBroadcastManager.registerReceiver(receiver, partnerFullFrameDoneBroadcastIntentFilter)

        // Watch for barrier responses as well.
        val partnerBarrierReceivedBroadcastIntentFilter = IntentFilter ()
        partnerBarrierReceivedBroadcastIntentFilter.addAction(Broadcasts.ACTION_BARRIER_RECEIVED)
        partnerBarrierReceivedBroadcastIntentFilter.addCategory(Broadcasts.PARTNER_SYNC_SERVICE)
        localBroadcastManager.registerReceiver(receiver, partnerBarrierReceivedBroadcastIntentFilter)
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

    internal fun broadcastPartnerChanged() {
        val intent = Intent()
        intent.action = Broadcasts.ACTION_PARTNER_CHANGED
        intent.addCategory(Broadcasts.PARTNER_SYNC_SERVICE)

        LocalBroadcastManager.getInstance(model.applicationContext).sendBroadcast(intent)
    }

    fun broadcastPartnerFullFrameDone() {
        val intent = Intent()
        intent.action = Broadcasts.ACTION_PARTNER_FULL_FRAME_DONE
        intent.addCategory(Broadcasts.PARTNER_SYNC_SERVICE)

        LocalBroadcastManager.getInstance(model.applicationContext).sendBroadcast(intent)
    }

    internal fun broadcastBarrierReceived(barrier: String) {
        val intent = Intent()
        intent.action = Broadcasts.ACTION_BARRIER_RECEIVED
        intent.addCategory(Broadcasts.PARTNER_SYNC_SERVICE)
        intent.putExtra(Broadcasts.EXTRA_BARRIER, barrier)

        LocalBroadcastManager.getInstance(model.applicationContext).sendBroadcast(intent)
    }

    fun broadcastPartnerProgress(
        currentProgress: Double?, initialProgress: Double?) {
        val intent = Intent()
        intent.action = Broadcasts.ACTION_PARTNER_PROGRESS
        intent.addCategory(Broadcasts.PARTNER_SYNC_SERVICE)
        // Both extras may be null; a null Double is stored as a null Serializable, so readers must
        // handle its absence.
        intent.putExtra(Broadcasts.EXTRA_ACTION_PARTNER_INITIAL_PROG, initialProgress)
        intent.putExtra(Broadcasts.EXTRA_ACTION_PARTNER_PROGRESS, currentProgress)

        LocalBroadcastManager.getInstance(model.applicationContext).sendBroadcast(intent)
    }
}
