/*
 * Keeps a per-realm, file-backed outbound queue and drains it one item at a time on a handler
 * thread. Local transactions are first replayed into storage under MongoDBManager.dbLock, and only
 * a successful replay is serialized into the FileQueueV2 and marks sync as in progress. The
 * self-rescheduling syncRunner decodes each item as UTF-8 and hands it to the subclass's submit. A
 * successful submit commits the item and runs again at once, while a failure or an empty queue
 * waits syncDelayMillis. start must come first, because it creates the handler that every run is
 * posted on.
 */
package com.torratix.ecrmodel.sync

import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.Service
import com.torratix.ecrmodel.storage.MongoDBManager
import com.torratix.ecrmodel.storage.MongoDBTransaction
import com.torratix.ecrmodel.sync.filequeue.FileOffsetQueue
import com.torratix.ecrmodel.sync.filequeue.FileQueueV2
import com.torratix.ecrmodel.utils.QueueLogger
import org.bson.BsonInvalidOperationException
import unnamed.OutboundMetricsRecorder
import org.bson.types.ObjectId

/**
 * Subclasses provide the transport through submit, and realm both names the queue folder and is
 * reported to subscribers.
 */
abstract class OutboundSyncService(
    model: Model,
    internal val realm: String,
    private val handlerThread: HandlerThread
) : Service(model) {

    companion object {
        const val TAG = "OutboundSyncService"
        const val SYNC_FOLDER_PREFIX = "sync."
    }

    /**
     * Broadcast variables for communication with components in other threads or processes
     */
    object Broadcasts {
        const val ACTION_OUTBOUND_SYNC_IN_PROGRESS =
            "com.torratix.ecrmodel.OUTBOUND_SYNC_IN_PROGRESS"
        const val CATEGORY_OUTBOUND_SYNC = "com.torratix.ecrmodel.OUTBOUND_SYNC"
        const val EXTRA_SYNC_IN_PROGRESS = "com.torratix.ecrmodel.SYNC_IN_PROGRESS"
    }

    /**
     * Callback interface for getting the Outbound Sync Status changes
     */
    interface OutboundSyncStatusChange {
        fun onOutboundSyncStatusChange(realm: String, inProgress: Boolean?)
    }

    /**
     * Wait before the next run after the queue is found empty or a submit fails; a successful
     * submit schedules the next run with no delay.
     */
    var syncDelayMillis: Long = 5000L
    /**
     * Stays null until start, so synchronize and every reschedule are no-ops before then.
     */
    var handler: Handler? = null

    /**
     * The folder name is the prefix plus the realm, e.g. realm "ledger" gives "sync.ledger".
     */
    val transactionsQueueV2: FileQueueV2 = FileQueueV2(model.applicationContext, SYNC_FOLDER_PREFIX + realm)

    var isStarted: Boolean = false
        private set

    /**
     * Starts as null, so the first setInProgress call always differs and notifies subscribers,
     * even when the value is false.
     */
    private var inProgress: Boolean? = null
    private val outboundSyncServiceSubscribers = mutableListOf<OutboundSyncStatusChange>()

    open fun initialize() {}
    /**
     * The runner schedules its next run only from inside completion, so an implementation that
     * never calls it leaves draining stopped until synchronize or start posts again.
     */
    abstract fun submit(transaction: String, offset: Long, completion: (Boolean) -> Unit)

    // Template method: called after a transaction has been successfully submitted for the given realm.
    // Default implementation only logs the transaction.
    // Subclasses can override to attach per-service side effects.
    open fun onTransactionSubmitted(transactionJson: String) {
        Log.d(TAG, "onTransactionSubmitted $transactionJson")
    }

    // Template method: called whenever the queue for this realm is found empty.
    // Default implementation just clears the in-progress flag.
    open fun onQueueEmpty() {
        setInProgress(false)
    }

    /**
     * Removing any pending run first collapses repeated calls into one immediate run, and a
     * delayed retry is replaced rather than doubled.
     */
    open fun synchronize() {
        handler?.removeCallbacks(syncRunner)
        handler?.post(syncRunner)
    }

    fun start() {
        isStarted = true
        // Each call builds a new Handler on the thread's looper and posts the first run right
        // away.
        handler = Handler(handlerThread.looper).also { it.post(syncRunner) }
    }

    fun stop() {
        // Only pending runner posts are removed; a submit already in flight can still post from
        // its completion, and that run returns at the isStarted check.
        handler?.removeCallbacks(syncRunner)
        isStarted = false
    }

    // Lazy, because the runner posts itself again and a plain initializer can't refer to the
    // property it initializes.
    private val syncRunner: Runnable by lazy { Runnable {

        if (!isStarted) return@Runnable

        // On IsBusyException the run ends without rescheduling, so the next attempt depends on
        // another post such as synchronize.
        val queueItem = try {
            transactionsQueueV2.get()
        } catch (e: FileQueueV2.IsBusyException) {
            // another read of the queue is already in progress
            return@Runnable
        } catch (e: FileQueueV2.QueueEmptyException) {
            // queue is empty, signal sync is propagated (at least once)
            OutboundMetricsRecorder.flushRealmTotalToFile(model.applicationContext, realm)
            onQueueEmpty()
            handler?.postDelayed(syncRunner, syncDelayMillis)
            return@Runnable
        }

        // The raw bytes are kept so the metrics count the encoded size, not the string length.
        val payloadBytes = queueItem.payload
        val offset = queueItem.offset

        // Decode the raw payload bytes as UTF-8
        val payloadString = try {
            String(queueItem.payload, Charsets.UTF_8)
        } catch (e: Exception) {
            val errorMsg = "Encoding failed while converting payload"
            QueueLogger.logError(
                "encoding_error",
                errorMsg,
                e,
                mapOf(
                    "realm" to realm,
                    "offset" to offset,
                    "payload" to queueItem.payload
                )
            )
            return@Runnable
        }

        // An empty payload is only logged; it still goes on to submit like any other item.
        if (payloadString.isEmpty()) {
            QueueLogger.logError(
                "empty_transaction_payload",
                "Decoded payload is empty",
                null,
                mapOf(
                    "realm" to realm,
                    "offset" to offset,
                    "payload" to payloadString
                )
            )
        }


        // A fresh FileOffsetQueue is built on each run; it is written only on the success path.
        val offsetqueue = FileOffsetQueue(model.applicationContext, realm)

        submit(payloadString, offset) { success ->
            if (!success) {
                // On failure the item is handed to discard instead of commit, and the run is
                // retried after the normal delay.
                transactionsQueueV2.discard(queueItem.id)

                try {
                    // The payload is parsed here only to get the transaction id for the log line.
                    val transaction = MongoDBTransaction.fromJson(payloadString)
                    Log.w(TAG, "[SYNC] Couldn't submit a transaction with id '${transaction?.id}'")
                } catch (e: BsonInvalidOperationException) {
                    Log.e(
                        TAG,
                        "[SYNC] Payload of Queue Item with id '${queueItem.id} was incorrect/empty"
                    )
                }
                handler?.postDelayed(syncRunner, syncDelayMillis) // Retry again later when the Operation was discarded
            } else {
                try {
                    val transaction = MongoDBTransaction.fromJson(payloadString)
                    Log.d(TAG, "[SYNC] Submitted transaction with id '${transaction?.id}'")
                } catch (e: BsonInvalidOperationException) {
                    Log.e(
                        TAG,
                        "[SYNC] Payload of Queue Item with id '${queueItem.id} was incorrect/empty"
                    )
                }

                // Metrics: count payload bytes sent
                OutboundMetricsRecorder.addBytes(realm, payloadBytes.size, model)

                // Success, get rid of queueItem and schedule the next one immediately
                transactionsQueueV2.commit(queueItem.id)
                // A zero delay queues the next run behind the current message instead of running
                // it inside this callback.
                handler?.postDelayed(syncRunner, 0)

                // Notify service layer so it can decide on service-specific side effects
                onTransactionSubmitted(payloadString)

                // Record the offset of the submitted transaction
                offsetqueue.put(payloadString, offset)
            }
        }
    } }

    /**
     * Both callers hold MongoDBManager.dbLock, so queue order follows the order in which
     * transactions were replayed into storage. The full JSON is stored as the payload, and the
     * first operation's JSON goes in as a label.
     */
    private fun enqueueTransaction(transaction: MongoDBTransaction) {
        Log.d(TAG, "[SYNC] Enqueuing" + "transaction ${transaction.id} to the outbound sync queue.")

        if (transaction.toJson().isEmpty()) {
            QueueLogger.logError(
                "empty_enqueue_transaction",
                "Transaction.toJson() is empty",
                null,
                mapOf(
                    "realm" to realm,
                    "payload" to transaction
                )
            )
        }

        this.transactionsQueueV2.put(
            // the actual data
            transaction.toJson(),
            // for debugging and stats
            transaction.operations.firstOrNull()?.toDocument()?.toJson() ?: "[EMPTY_OPERATIONS]"
        )
        // Subscribers are told only when the flag actually flips from false or null to true.
        setInProgress(true)
    }

    /**
     * Example: moving from false to true notifies, while a second true leaves the flag unchanged
     * and stays silent.
     */
    private fun setInProgress(value: Boolean) {
        val didChange = inProgress != value
        inProgress = value
        if (didChange) {
            doOnInProgressChange()
        }
    }

    private fun doOnInProgressChange() {
        // Listeners run on the thread that changed the flag: the enqueuing caller's thread for
        // true, the handler thread for false.
        for (outboundSyncStatusChange in outboundSyncServiceSubscribers) {
            outboundSyncStatusChange.onOutboundSyncStatusChange(realm, inProgress)
        }
    }

    /**
     * Duplicates are not checked, so a listener registered twice is notified twice.
     */
    fun onInProgressChange(outboundSyncStatus: OutboundSyncStatusChange) {
        outboundSyncServiceSubscribers.add(outboundSyncStatus)
    }

    /**
     * The body fills in the new transaction. Replay and enqueue then happen together under the
     * database lock, and the transaction's completions run afterwards outside the lock with true
     * or false.
     */
    fun withTransaction(body: (MongoDBTransaction) -> Unit) {
        val transaction = MongoDBTransaction(
            id = ObjectId()
        )
        body(transaction)

        val result = synchronized(MongoDBManager.dbLock) {
            if (model.storageService.replayTransaction(transaction)) {
                enqueueTransaction(transaction)
                true
            } else {
                Log.e(
                    TAG,
                    "[SYNC] replayTransaction resulted in False. Transaction ID: ${transaction.id}"
                )
                false
            }
        }
        transaction.runCompletionsWithResult(result)
    }

    /**
     * The transaction is applied to storage but never queued for sync, and its completions are not
     * run.
     */
    fun withTransactionLocally(body: (MongoDBTransaction) -> Unit) {
        val transaction = MongoDBTransaction(
            id = ObjectId()
        )
        body(transaction)

        synchronized(MongoDBManager.dbLock) {
            if (model.storageService.replayTransaction(transaction)) {
                Log.e(
                    TAG,
                    "[SYNC] replayTransaction stored locally. Transaction ID: ${transaction.id}"
                )
            } else {
                Log.e(
                    TAG,
                    "[SYNC] replayTransaction resulted in False. Transaction ID: ${transaction.id}"
                )
            }
        }
    }

    /**
     * The caller supplies the transaction, and replay gets false as its second argument. Only a
     * successful replay is queued, and no completions run either way.
     */
    fun replayAndSyncTransaction(transaction: MongoDBTransaction) {
        synchronized(MongoDBManager.dbLock) {
            val replaySuccess = model.storageService.replayTransaction(transaction, false)
            if (replaySuccess) {
                enqueueTransaction(transaction)
            }
        }
    }
}
