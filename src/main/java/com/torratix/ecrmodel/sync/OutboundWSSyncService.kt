/*
 * Submits queue items through the messenger service and reports success only when an ack carrying
 * the same offset arrives within TRANSACTION_ACK_TIMEOUT_MS. Each pending offset maps to one
 * completion, and whichever of the ack or the timeout removes it first runs it, so it fires once.
 * Both paths run on the base class's handler, so the map is touched from that thread only.
 */
package com.torratix.ecrmodel.sync

import android.os.HandlerThread
import android.util.Log
import com.torratix.ecrmodel.Model

open class OutboundWSSyncService(
    model: Model,
    internal val realmInfo: Realms.Realm,
    handlerThread: HandlerThread
) : OutboundSyncService(model, realmInfo.strId, handlerThread), MessengerService.TransactionAckListener {

    companion object {
        const val TRANSACTION_ACK_TIMEOUT_MS = 5_000L
    }

    private val offsetCompletionMap: MutableMap<Long, ((Error?) -> Unit)> = mutableMapOf()

    class TransactionAckTimeout : Error()

    override fun initialize() {
        super.initialize()
        // Without this registration no acks are delivered, and every submit ends in a timeout.
        model.messengerService.registerTransactionAckListener(realmInfo.id, this)
    }

    override fun submit(transaction: String, offset: Long, completion: (Boolean) -> Unit) {
        Log.d(TAG, "outbound ws submit")
        try {
            val enqueued = model.messengerService.sendTransactionMessage(realmInfo.id, transaction, offset)
            // Even when sending fails, the code still waits for an ack, so this case normally ends
            // as a timeout and false.
            if (!enqueued) {
                Log.e(TAG, "Outbound transaction couldn't be enqueued.")
            }
            awaitTransactionAckWithTimeout(offset) { err ->
                if (err == null) {
                    completion(true)
                } else {
                    Log.e(TAG, "Didn't receive transaction ack. Realm '${realmInfo.strId}'. Offset '$offset'")
                    completion(false)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            completion(false)
        }
    }

    override fun onTransactionAckReceived(offset: Long) {
        handler?.post {
            // An ack for an offset that already timed out, or was never sent, finds no entry and
            // is ignored.
            this.offsetCompletionMap.remove(offset)?.invoke(null)
        }
    }

    private fun awaitTransactionAckWithTimeout(offset: Long, completion: ((Error?) -> Unit)) {
        offsetCompletionMap[offset] = completion
        handler?.postDelayed({
            // If still present, it timed out
            offsetCompletionMap.remove(offset)?.invoke(TransactionAckTimeout())
        }, TRANSACTION_ACK_TIMEOUT_MS)
    }
}
