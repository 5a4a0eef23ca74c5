/*
 * Inbound sync for one realm that asks the messenger service's request queue for frames.
 * synchronize forwards to a barrier-frame request. After each processed frame, the per-realm
 * inbound offset held by the messenger service advances by one. initialize registers the service
 * as its own error delegate, and any inbound sync error then schedules a full-frame request five
 * seconds later on the handler.
 */
package com.torratix.ecrmodel.sync

import android.os.HandlerThread
import android.util.Log
import com.torratix.ecrmodel.Model

open class InboundWSSyncService(model: Model, realm: Realms.Realm, handlerThread: HandlerThread) :
    InboundSyncService(model, realm, handlerThread),
    InboundSyncService.InboundSyncErrorDelegate {

    companion object {
        const val ENSURE_REQUEST_DELAY_MILLIS: Long = 5000
    }

    override fun initialize() {
        Log.d("MessengerService", "initialize realm $realm")
        super.initialize()
        addErrorDelegate(this)
    }

    @Deprecated(
        message = "'Synchronize' is a misleading name." +
            "We will get rid of this once we fully migrate to message-based synchronization",
        replaceWith = ReplaceWith("requestBarrierFrame")
    )
    override fun synchronize(barrier: String?) {
        // A null barrier falls back to the fixed marker -BARRIER-.
        requestBarrierFrame(barrier ?: "-BARRIER-")
    }

    fun requestBarrierFrame(barrier: String) {
        model.messengerService.requestsService.enqueueBarrierFrameRequest(realm.id, barrier)
    }

    fun requestFullFrame() {
        model.messengerService.requestsService.enqueueFullFrameRequest(realm.id)
    }

    override fun onAfterFrameProcessed(type: Int, realm: Int, offset: Long) {
        super.onAfterFrameProcessed(type, realm, offset)

        // Increment last processed offset, per realm
        val inboundOffset = model.messengerService.getOffset(this.realm.id)
        // Keyed by this service's own realm id, not by the realm parameter. The stored offset
        // grows by one per processed frame instead of being set from the offset argument.
        model.messengerService.setOffset(this.realm.id, inboundOffset + 1)
    }

    //region Error delegate

    override fun onInboundSyncError(e: InboundSyncError, type: Int, realm: Int) {
        // An error at t=0 enqueues a full-frame request at t=5000 ms. Repeated errors each post
        // their own delayed request.
        handler.postDelayed({ requestFullFrame() }, ENSURE_REQUEST_DELAY_MILLIS)
    }

    //endregion
}
