/*
 * Sends queued sync requests one at a time on a HandlerThread. Each enqueue call builds a payload,
 * stores it in a FileQueueV2 and wakes the runner. The runner takes one item and sends it through
 * messengerService under its offset. It then registers a completion that fires on the ack or after
 * REQUEST_ACK_TIMEOUT_MS. An ack commits the item and reposts the runner at once; a send failure
 * or a timeout discards the item and retries after ON_SUBMIT_ERROR_DELAY. initialize must run
 * before start and before any enqueue, because handler is lateinit.
 */
package com.torratix.ecrmodel.sync

import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.sync.filequeue.FileQueueV2

@ExperimentalUnsignedTypes
class RequestsService(val model: Model, private val handlerThread: HandlerThread): MessengerService.RequestAckListener {

    companion object {
        const val TAG: String = "RequestsService"

        const val REQUEST_ACK_TIMEOUT_MS: Long = 10_000
        const val ON_SUBMIT_ERROR_DELAY: Long = 10_000
    }


    // MARK: MESSENGER DELEGATED API

    private val offsetCompletionMap: MutableMap<Long, (Error?) -> Unit> =  mutableMapOf()

    /**
     * Whichever of the ack or the timeout runs first removes the entry, so the other finds nothing
     * and the completion runs at most once per registration.
     */
    fun awaitRequestAckWithTimeout(offset: Long, completion: (Error?) -> Unit) {

        offsetCompletionMap.put(offset, completion)
        handler.postDelayed({
            offsetCompletionMap.remove(offset)?.invoke(OutboundWSSyncService.TransactionAckTimeout())
        }, REQUEST_ACK_TIMEOUT_MS)

    }

    override fun onRequestAckReceived(offset: Long) {
        // Posting keeps every map access on the handler thread.
        handler.post {
            offsetCompletionMap.remove(offset)?.invoke(null)
        }
    }

    val requestsFileQueue: FileQueueV2 = FileQueueV2(model.applicationContext, "requests")
    lateinit var handler: Handler

    var running: Boolean = false

    fun initialize() {
        model.messengerService.registerRequestAckListener(this)
        handler = Handler(handlerThread.looper)
    }

    fun start() {
        handler.post(runner)
    }

    fun stop() {
        handler.removeCallbacks(runner)
        running = false
    }

    /**
     * Dropping a pending delayed run lets the runner start now instead of waiting out a retry
     * delay.
     */
    fun synchronize() {
        handler.removeCallbacks(runner)
        handler.post(runner)
    }

    fun enqueueBarrierFrameRequest(realm: Int, barrier: String) {
        handler.post {
            val payload = RequestsBuilder.buildBarrierFrameRequestBytes(realm, barrier)
            requestsFileQueue.put(payload, "[BARRIER_FRAME_REQUEST]".toByteArray())
            forceRun()
        }
    }

    fun enqueueFullFrameRequest(realm: Int) {
        handler.post {
            val payload = RequestsBuilder.buildFullFrameRequestBytes(realm)
            requestsFileQueue.put(payload, "[FULL_FRAME]".toByteArray())
            forceRun()
        }
    }

    /**
     * While an item awaits its ack, running is true, so nothing is posted here; the ack completion
     * reposts the runner instead.
     */
    private fun forceRun() {
        if (!running) {
            handler.removeCallbacks(runner)
            handler.post(runner)
        }
    }

    private val runner: Runnable = object: Runnable {

        @Synchronized override fun run() {

            if (running) {
                Log.w(TAG, "RequestsService runner already running.")
                return
            }

            // running stays true from the send until the ack completion resets it, so any runs
            // posted in between return early.
            running = true

            val queueItem = try {
                requestsFileQueue.get()
            } catch (e: FileQueueV2.IsBusyException) {
                Log.w("OutboundSyncService", "[SYNC] FileQueueV2 ${requestsFileQueue.id} is busy")
                handler.postDelayed(this, ON_SUBMIT_ERROR_DELAY)
                running = false
                return
            } catch (e: FileQueueV2.QueueEmptyException) {
                // An empty queue is checked again every 10 seconds.
                handler.postDelayed(this, 10_000)
                running = false
                return
            }

            if (!model.messengerService.sendRequestMessage(queueItem.offset, queueItem.payload)) {

                requestsFileQueue.discard(queueItem.id)
                handler.postDelayed(this, ON_SUBMIT_ERROR_DELAY)
                running = false
                return
            }

            awaitRequestAckWithTimeout(queueItem.offset) { error ->

                if (error != null) {

                    requestsFileQueue.discard(queueItem.id)
                    if (running) {
                        handler.postDelayed(this, ON_SUBMIT_ERROR_DELAY)
                        running = false

                    }
                    return@awaitRequestAckWithTimeout
                }

                requestsFileQueue.commit(queueItem.id)
                if (running) {
                    handler.post(this)
                    running = false
                }
            }
        }
    }
}
