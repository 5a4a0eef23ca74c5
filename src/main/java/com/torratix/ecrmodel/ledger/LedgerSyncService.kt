/*
 * Coordinates ledger synchronization. It builds HTTP and WebSocket versions of the inbound and
 * outbound sync services, and all four run on the model's sync thread. Start, stop, transactions
 * and sync requests go to whichever pair is active, which is WebSocket by default. The inbound
 * versions send a local broadcast after each completed sync and each barrier frame, and
 * awaitNextInboundSynchronization listens for those broadcasts to run a one-shot callback.
 * initialize should run before start, so that the active inbound service is registered with the
 * transaction sync service under the ledger realm id.
 */
package com.torratix.ecrmodel.ledger

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.HandlerThread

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

class LedgerSyncService(model: Model): Service(model) {

    /**
     * Action, extra and category strings for local broadcasts. Every intent sent here carries the
     * category, and the waiters in awaitNextInboundSynchronization filter on both the action and
     * that category.
     */
    object Broadcasts {
        const val ACTION_LEDGER_CHANGED = "com.torratix.ecrmodel.LEDGER_CHANGED"
        const val ACTION_BARRIER_RECEIVED = "com.torratix.ecrmodel.LEDGER_BARRIER_RECEIVED"
        const val EXTRA_BARRIER = "com.torratix.ecrmodel.LEDGER_BARRIER"
        const val ACTION_LEDGER_PROGRESS = "com.torratix.ecrmodel.ACTION_LEDGER_PROGRESS"
        const val ACTION_LEDGER_FULL_FRAME_DONE = "com.torratix.ecrmodel.LEDGER_FULL_FRAME_DONE"
        const val EXTRA_ACTION_LEDGER_PROGRESS = "com.torratix.ecrmodel.EXTRA_ACTION_LEDGER_PROGRESS"
        const val EXTRA_ACTION_LEDGER_INITIAL_PROG = "com.torratix.ecrmodel.EXTRA_ACTION_LEDGER_INITIAL_PROG"
        const val CATEGORY_LEDGER_SYNC_SERVICE = "com.torratix.ecrmodel.LEDGER_SYNC_SERVICE"
    }

    companion object {
        const val TAG = "LedgerSyncService"
    }

    @Deprecated(message = "Redundant for the messaging based syncrhonization that replaces http based synchronization")
    val inboundHttpSyncThread = HandlerThread("LEDGER_INBOUND_SYNC_HANDLER_THREAD")
    @Deprecated(message = "Redundant for the messaging based syncrhonization that replaces http based synchronization")
    val outboundHttpSyncThread = HandlerThread("LEDGER_OUTBOUND_SYNC_HANDLER_THREAD")

    /**
     * The same thread is passed to all four sync services built in the init block.
     */
    val handlerThread = model.syncThread

    private val inboundHttpSyncService: InboundHttpSyncService
    val inboundWSSyncService: InboundWSSyncService

    val outboundHttpSyncService: OutboundHttpSyncService
    val outboundWSSyncService: OutboundWSSyncService

    /**
     * Changes only which pair later calls use. Nothing is initialized, started or registered here,
     * so the choice only affects initialize, start and the delegating methods called after it.
     */
    fun forceHttpSync() {
        inboundSyncService = inboundHttpSyncService
        outboundSyncService = outboundHttpSyncService
    }

    fun forceWsSync() {
        inboundSyncService = inboundWSSyncService
        outboundSyncService = outboundWSSyncService
    }

    init {
        inboundHttpSyncService = object : InboundHttpSyncService(
                model,
                Realms.LEDGER.realm,
                APIEndpoints.ledgerSyncQueue(),
                handlerThread
        ) {
            // The base handling runs first and the broadcast follows, so receivers hear of a sync
            // only after super.onAfterSync has returned.
            override fun onAfterSync(fromToken: String?) {
                super.onAfterSync(fromToken)
                broadcastLedgerChanged()
            }

            // The raw barrier text is forwarded unchanged to broadcastBarrierReceived once the
            // base class has handled the frame.
            override fun handleBarrierFrame(barrier: String) {
                super.handleBarrierFrame(barrier)
                broadcastBarrierReceived(barrier)
            }
        }

        inboundWSSyncService = object : InboundWSSyncService(
                model,
                Realms.LEDGER.realm,
                handlerThread,
        ) {
            override fun onAfterSync(fromToken: String?) {
                super.onAfterSync(fromToken)
                broadcastLedgerChanged()
            }

            override fun handleBarrierFrame(barrier: String) {
                super.handleBarrierFrame(barrier)
                broadcastBarrierReceived(barrier)
            }
        }

        outboundHttpSyncService = object : OutboundHttpSyncService(model, APIEndpoints.ledgerPut(), Realms.LEDGER.realm.strId, handlerThread) {
            // inboundSyncService is read when the queue empties, not at construction. It therefore
            // resolves to whichever inbound service is active at that moment, even though the
            // field is declared after this init block.
            override fun onQueueEmpty() {
                super.onQueueEmpty()
                // Resume inbound sync once all local changes have been sent
                inboundSyncService.unpause()
            }
        }

        outboundWSSyncService = object : OutboundWSSyncService(model, Realms.LEDGER.realm, handlerThread) {
            override fun onQueueEmpty() {
                super.onQueueEmpty()
            }
        }
    }

    /**
     * These initializers run after the init block, because Kotlin initializes in declaration
     * order. That is why inboundWSSyncService and outboundWSSyncService are already assigned when
     * read here.
     */
    var inboundSyncService: InboundSyncService = inboundWSSyncService
    var outboundSyncService: OutboundSyncService = outboundWSSyncService

    /**
     * Runs on the model's separate ecrTrx thread rather than the shared sync thread.
     */
    private val ecrTrxSyncService = EcrTrxSyncService(model, Realms.LEDGER.realm, model.ecrTrxThread)

    /**
     * Clearing the ledger realm entry before registering leaves the transaction sync service
     * pointing at the current inbound service. For example, after forceHttpSync followed by
     * initialize, the HTTP service is the one registered.
     */
    fun initialize() {
        inboundSyncService.initialize()
        outboundSyncService.initialize()
        resetInboundSyncService()
        registerInboundSyncService()
    }

    /**
     * ecrTrxSyncService is started here, but stop below touches only the two active sync services.
     */
    fun start() {
        inboundSyncService.start()
        outboundSyncService.start()
        ecrTrxSyncService.start()
    }

    fun stop() {
        inboundSyncService.stop()
        outboundSyncService.stop()
    }

    /**
     * Registers the Ledger's [inboundSyncService] with [ecrTrxSyncService].
     */
    private fun registerInboundSyncService() {
        ecrTrxSyncService.registerInboundSyncService(Realms.LEDGER.realm.id, inboundSyncService)
    }

    private fun resetInboundSyncService() {
        ecrTrxSyncService.unregisterInboundSyncService(Realms.LEDGER.realm.id)
    }

    /**
     * Runs body inside the active outbound service's transaction, then asks that service to
     * synchronize right away.
     */
    fun withTransaction(body: (MongoDBTransaction) -> Unit) {
        outboundSyncService.withTransaction(body)
        outboundSyncService.synchronize()
    }

    @Synchronized
    fun awaitNextInboundSynchronization(fullFrame: Boolean, completion: () -> Unit) {
        val localBroadcastManager = LocalBroadcastManager.getInstance(model.applicationContext)
        // With fullFrame only the full-frame-done broadcast completes the wait
        val waiter = object: BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (fullFrame) {
                    if (intent.action == Broadcasts.ACTION_LEDGER_FULL_FRAME_DONE) {
                        // unregisterReceiver drops every filter this receiver was registered with,
                        // so completion runs at most once.
                        localBroadcastManager.unregisterReceiver(this)
                        completion()
                    }
                } else {
                    // Without fullFrame, the first of ledger changed, full frame done or barrier
                    // received ends the wait.
                    localBroadcastManager.unregisterReceiver(this)
                    completion()
                }
            }
        }

        // One waiter is registered under three filters, so each of the three actions reaches the
        // same onReceive.
        localBroadcastManager.registerReceiver(
                waiter,
                IntentFilter().apply {
                    addAction(Broadcasts.ACTION_LEDGER_CHANGED)
                    addCategory(Broadcasts.CATEGORY_LEDGER_SYNC_SERVICE)
                }
        )

        localBroadcastManager.registerReceiver(
                waiter,
                IntentFilter().apply {
                    addAction(Broadcasts.ACTION_LEDGER_FULL_FRAME_DONE)
                    addCategory(Broadcasts.CATEGORY_LEDGER_SYNC_SERVICE)
                }
        )

        localBroadcastManager.registerReceiver(/* receiver = */waiter,
                /* filter = */IntentFilter().apply {
                    addAction(Broadcasts.ACTION_BARRIER_RECEIVED)
                    addCategory(Broadcasts.CATEGORY_LEDGER_SYNC_SERVICE)
                }
        )
    }

    fun synchronize() {
        // Only the active inbound service is asked to synchronize; outbound pushes go through
        // withTransaction.
        inboundSyncService.synchronize()
    }

    /**
     * Delegates to whichever inbound service is active, so the answer can change after
     * forceHttpSync or forceWsSync.
     */
    fun didEverSynchronize(): Boolean = inboundSyncService.didEverSynchronize()

    fun didEverFullySynchronize(): Boolean = inboundSyncService.didEverFullySynchronize()

    // Broadcasting events
    internal fun broadcastLedgerChanged() {
        Intent().apply {
            action = Broadcasts.ACTION_LEDGER_CHANGED
            addCategory(Broadcasts.CATEGORY_LEDGER_SYNC_SERVICE)
        }.also { intent ->
            LocalBroadcastManager.getInstance(model.applicationContext).sendBroadcast(intent)
        }
    }

    /**
     * awaitNextInboundSynchronization does not listen for this action, so progress broadcasts
     * never end a wait.
     */
    fun broadcastLedgerProgress(
        currentProgress: Double?,
        initialProgress: Double?,
    ) {
        Intent().apply {
            action = Broadcasts.ACTION_LEDGER_PROGRESS
            addCategory(Broadcasts.CATEGORY_LEDGER_SYNC_SERVICE)
            putExtra(Broadcasts.EXTRA_ACTION_LEDGER_INITIAL_PROG, initialProgress)
            putExtra(Broadcasts.EXTRA_ACTION_LEDGER_PROGRESS, currentProgress)
        }.also { intent ->
            LocalBroadcastManager.getInstance(model.applicationContext).sendBroadcast(intent)
        }
    }

    /**
     * This is the only broadcast that ends a fullFrame wait, and none of the overrides in this
     * class send it.
     */
    fun broadcastFullFrameDone() {
        Intent().apply {
            action = Broadcasts.ACTION_LEDGER_FULL_FRAME_DONE
            addCategory(Broadcasts.CATEGORY_LEDGER_SYNC_SERVICE)
        }.also { intent ->
            LocalBroadcastManager.getInstance(model.applicationContext).sendBroadcast(intent)
        }
    }

    /**
     * The barrier text goes out unchanged in EXTRA_BARRIER. Without fullFrame, this broadcast also
     * ends a pending wait.
     */
    internal fun broadcastBarrierReceived(rawJson: String) {
        Intent().apply {
            action = Broadcasts.ACTION_BARRIER_RECEIVED
            addCategory(Broadcasts.CATEGORY_LEDGER_SYNC_SERVICE)
            putExtra(Broadcasts.EXTRA_BARRIER, rawJson)
        }.also { intent ->
            LocalBroadcastManager.getInstance(model.applicationContext).sendBroadcast(intent)
        }
    }
}
