/*
 * Keeps the device's WebSocket link to the sync server and turns its binary frames into stored ECR
 * transactions. Outbound messages are big-endian records of type, realm, offset and payload, sent
 * only while the socket is open. Inbound messages are routed by a 4-byte type to the sync-frame,
 * transaction-ack and request-ack handlers. Sync frames, whether they come from the socket or from
 * an HTTPS fetch of missing offsets, go through parseSyncFrame, which records the server offset,
 * acts on control messages, checks for gaps against the last stored offset, and then saves and
 * acknowledges the frame. Per-realm offsets persist in shared preferences and travel as headers
 * when the socket is created. The listener reconnects after a close or a failure, and after
 * repeated failures it switches sync to HTTPS.
 */
package com.torratix.ecrmodel.sync

import android.content.Context
import android.content.Intent
import android.util.Base64
import android.util.Log
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.Service
import com.torratix.ecrmodel.api.APIEndpoints
import com.torratix.ecrmodel.ecrPki.NetworkConnection
import com.torratix.ecrmodel.storage.ecrtrx.TrxItemAdapter
import com.torratix.ecrmodel.sync.filequeue.FileOffsetQueue
import com.torratix.ecrmodel.sync.filequeue.ServerOffsetQueue
import com.torratix.ecrmodel.utils.DataUpdater
import java.io.IOException
import java.io.Serializable
import java.nio.ByteBuffer
import kotlin.math.pow
import kotlin.random.Random
import okhttp3.Call
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString
import org.json.JSONException
import org.json.JSONObject

/**
 * initialize must run before close, because close reads the lateinit webSocket, which only
 * connectWS assigns.
 */
class MessengerService(model: Model) : Service(model) {

    companion object {
        const val TAG = "MessengerService"

        const val REQUESTS_FILE_QUEUE_ID = "requests"

        /**
         * onMessage dispatches only types 1 to 3. The send methods in this class build frames of
         * types 21 to 25.
         */
        const val MESSAGE_TYPE_SYNC_FRAME = 1
        const val MESSAGE_TYPE_TRANSACTION_ACK = 2
        const val MESSAGE_TYPE_REQUEST_ACK = 3
        @Deprecated("Use MESSAGE_TYPE_TRANSACTION_WITH_SEQUENCE instead")
        const val MESSAGE_TYPE_TRANSACTION = 20
        const val MESSAGE_TYPE_FULL_FRAME_REQUEST = 21
        const val MESSAGE_TYPE_BARRIER_FRAME_REQUEST = 22
        const val MESSAGE_TYPE_TRANSACTION_WITH_OFFSET = 23
        const val MESSAGE_TYPE_REQUEST = 24
        const val MESSAGE_TYPE_ACK_CONFIRM = 25
        const val MESSAGE_TYPE_REQUEST_MISSING_OFFSET = 26
        const val MESSAGE_TYPE_SEND_MISSING_OFFSET = 27

        /**
         * Codes 2000 and 2001 are never sent on the wire, because close maps both of them to 1000.
         */
        const val WS_NORMAL_CLOSURE_STATUS = 1000
        const val WS_ERROR_CLOSURE_STATUS = 2000
        const val WS_OFFSET_ERROR_CLOSURE_STATUS = 2001

        const val WS_RECONNECT_DELAY_MS = 5000L

        const val SHARED_PREFS_NAME = "ECR.Messenger"
        const val SHARED_PREFS_KEY_OFFSET = "offset"
    }

    interface TransactionAckListener {
        fun onTransactionAckReceived(offset: Long)
    }

    interface RequestAckListener {
        fun onRequestAckReceived(offset: Long)
    }

    /**
     * registerTransactionAckListener keeps at most one pair per realm id.
     */
    private data class RealmTransactionAckListenerPair(
        val realm: Int,
        val listener: TransactionAckListener
    )

    /**
     * Invoked by requestQueue. It stays a no-op until a caller assigns it.
     */
    var onQueueRequested: (() -> Unit)? = null

    /**
     * Returns null until WSListener.onOpen sets isWebSocketOpen, and again after onClosing or
     * onFailure clears it. Sends made during those times return false.
     */
    private val openWebSocket: WebSocket?
        get() = if (isWebSocketOpen) webSocket else null

    lateinit var webSocket: WebSocket

    /**
     * Built while this service is constructed, and run on model.syncThread. initialize starts it
     * only after the first connectWS call.
     */
    val requestsService = RequestsService(
        model,
        model.syncThread
    )

    private val webSocketListener = WSListener()
    /**
     * Counts failures that happen while the device is fully synchronized and online. It is reset
     * only when the switch to HTTPS actually runs.
     */
    private var reconnectionCounter : Int = 0
    /**
     * Written from the WebSocket listener callbacks and read by openWebSocket before every send.
     */
    var isWebSocketOpen = false


    /**
     * The socket is requested first and requestsService is started afterwards. The socket is not
     * open yet at this point, so early sends from the requests service return false until onOpen
     * runs.
     */
    fun initialize() {
        connectWS()
        requestsService.initialize()
        requestsService.start()
    }

    /**
     * Stays false if connectWS has only ever taken the HTTPS branch, because that branch never
     * assigns webSocket.
     */
    fun isWSInitialized(): Boolean {
        return this::webSocket.isInitialized
    }

    /*
     * WS Messages
     */

    fun sendTransactionMessage(realm: Int, transaction: String, offset: Long): Boolean {
        // Layout is type(4) + realm(4) + offset(8) + UTF-8 payload, so the buffer is payload size
        // + 16. For example, a 3-byte "abc" gives a 19-byte message.
        val rawMessage = transaction.toByteArray(Charsets.UTF_8)

        val messageBuffer = ByteBuffer.allocate(rawMessage.size + 16)
        messageBuffer.putInt(MESSAGE_TYPE_TRANSACTION_WITH_OFFSET)
        messageBuffer.putInt(realm)
        messageBuffer.putLong(offset)
        messageBuffer.put(rawMessage)
        // flip sets the limit to the bytes written and rewinds the position, so toByteString
        // copies exactly the message and nothing beyond it.
        messageBuffer.flip()

        Log.d(TAG, transaction)

        // Returns false when the socket is not open. The message is not kept, so the caller must
        // resend it.
        return sendMessage(messageBuffer.toByteString())
    }

    @Deprecated("Use requestsService.enqueueFullFrameRequest instead")
    fun sendFullFrameRequestMessage(realm: Int): Boolean {
        // Layout is type(4) + realm(4), with no payload.
        val messageBuffer = ByteBuffer.allocate(8)

        messageBuffer.putInt(MESSAGE_TYPE_FULL_FRAME_REQUEST)
        messageBuffer.putInt(realm)
        messageBuffer.flip()

        Log.d(TAG, "Sending full frame request message for realm $realm")
        return sendMessage(messageBuffer.toByteString())
    }

    @Deprecated("Use requestsService.enqueueBarrierFrameRequest instead")
    fun sendBarrierFrameRequestMessage(realm: Int, barrier: String): Boolean {
        val rawMessage = barrier.toByteArray(Charsets.UTF_8)

        // Layout is type(4) + realm(4) + UTF-8 barrier text.
        val messageBuffer = ByteBuffer.allocate(rawMessage.size + 8)
        messageBuffer.putInt(MESSAGE_TYPE_BARRIER_FRAME_REQUEST)
        messageBuffer.putInt(realm)
        messageBuffer.put(rawMessage)
        messageBuffer.flip()

        Log.d(TAG, "Sending barrier frame request message for realm $realm")
        return sendMessage(messageBuffer.toByteString())
    }

    fun sendRequestMessage(offset: Long, requestBytes: ByteArray): Boolean {
        // Layout is type(4) + offset(8) + request bytes, with no realm field, so the buffer is
        // size + 12.
        val messageBuffer = ByteBuffer.allocate(requestBytes.size + 12)
        messageBuffer.putInt(MESSAGE_TYPE_REQUEST)
        messageBuffer.putLong(offset)
        messageBuffer.put(requestBytes)
        messageBuffer.flip()

        return sendMessage(messageBuffer.toByteString())
    }

    fun sendConfirmationAckMessage(offset: Long, realm: Int, type: Int): Boolean {

        Log.d(TAG, "sendConfirmationAckMessage  --------------------- realm $realm -- type: $type  -- offset: $offset")

        // Fixed 20 bytes: type(4) + realm(4) + offset(8) + frame type(4).
        val messageBuffer = ByteBuffer.allocate(20)
        messageBuffer.putInt(MESSAGE_TYPE_ACK_CONFIRM)
        messageBuffer.putInt(realm)
        messageBuffer.putLong(offset)
        messageBuffer.putInt(type)
        messageBuffer.flip()

        return sendMessage(messageBuffer.toByteString())
    }

    // region Shared Preferences

    fun setOffset(realm: Int, offset: Long) {
        // Stored under the key "offset.<realm>". apply writes asynchronously, but a getOffset call
        // in the same process sees the new value at once.
        model.applicationContext
            .getSharedPreferences(
                SHARED_PREFS_NAME,
                Context.MODE_PRIVATE
            )
            .edit()
            .putLong("${SHARED_PREFS_KEY_OFFSET}.${realm}", offset)
            .apply()
    }

    /**
     * Falls back to 1 for a realm that has never been stored. connectWS sends that value as the
     * realm's last offset.
     */
    fun getOffset(realm: Int): Long {
        return model.applicationContext
            .getSharedPreferences(
                SHARED_PREFS_NAME,
                Context.MODE_PRIVATE
            )
            .getLong("${SHARED_PREFS_KEY_OFFSET}.${realm}", 1)
    }

    // endregion

    // region Private Methods

    private fun sendMessage(message: ByteString): Boolean {
        // Delegates to OkHttp's send, which returns false when the socket is closing or its
        // outgoing queue is full.
        return openWebSocket?.send(message) ?: false
    }

    fun connectWS() {
        //Send only https when it is enabled
        if (model.configService.config.device.forceHttps() == true && didEverFullySynchronize()) {
            // In forced-HTTPS mode, once the device is fully synchronized, only the sync URL
            // changes. No socket is created and the webSocket field keeps its previous value.
            model.apiManager.currentSyncService = model.apiManager.syncServiceUrlHttps
        } else {
            model.apiManager.currentSyncService = model.apiManager.syncServiceUrl

            val headers = mutableMapOf<String, String>()

            // Adds one header per realm from Realms, each carrying that realm's stored offset (1
            // if none), so the server can resume every partition.
            Realms.values().forEach { realms ->
                val realmOffset = getOffset(realms.realm.id)
                headers["X-Last-Offset-Partition-${realms.realm.id}"] =
                    realmOffset.toString()
            }

            Log.d(
                TAG, "Creating web socket connection."
            )

            // Replaces any earlier socket reference. The same listener instance serves every
            // connection.
            webSocket = model.apiManager.createWebsocket(headers, webSocketListener)
        }
    }

    fun close(code: Int = WS_OFFSET_ERROR_CLOSURE_STATUS) {
        // Both app-level error statuses become a normal 1000 close. Other codes pass through as
        // given. The default 2001 therefore closes with 1000.
        webSocket.close(if (code == WS_ERROR_CLOSURE_STATUS || code == WS_OFFSET_ERROR_CLOSURE_STATUS) WS_NORMAL_CLOSURE_STATUS else code, null)
    }

    @Throws(IndexOutOfBoundsException::class)
    private fun consumeSyncFrameMessage(messageBody: ByteArray) {
        // Body layout is offset(8) followed by the frame. A 108-byte body yields the offset and
        // 100 frame bytes.
        val buffer = ByteBuffer.wrap(messageBody)

        val offset = buffer.long
        val frameBytes = ByteArray(messageBody.size - 8)
        buffer.get(frameBytes)
        parseSyncFrame(frameBytes, offset)
    }

    private fun onFetchSuccess(offset: Long, messageData: String) {
        Log.d(TAG, "Received HTTPS message")
        // HTTPS payloads arrive Base64-encoded and are decoded into the same frame bytes that the
        // socket delivers, then parsed the same way.
        val syncFrameBytes = Base64.decode(messageData, Base64.DEFAULT)
        parseSyncFrame(syncFrameBytes, offset)
    }

    /**
     * Acts only on frames of the MESSAGES realm whose JSON content carries msg_type "LAST_OFFSET".
     * Any other content, or a missing msg_type, returns without effect.
     */
    private fun checkLastOffset(frame: Frame) {

        // Parse the message content
        if (frame.realm == Realms.MESSAGES.realm.id) {
            try {
                val jsonObject = JSONObject(frame.content)
                val msgType = jsonObject.optString("msg_type")

                if (msgType.isEmpty()) {
                    return
                }

                when (msgType) {
                    "LAST_OFFSET" -> {
                        // Both fields default to -1, and the deletion runs only when both are
                        // present and the realm id is known.
                        val realmId = jsonObject.optInt("realm_id", -1)
                        val lastOffset = jsonObject.optInt("last_offset", -1)

                        if (realmId != -1 && lastOffset != -1) {
                            val realm = Realms.getRealmById(realmId)
                            if (realm != null) {
                                val realmName = realm.strId

                                realmName?.let {
                                    // Drops the entry at last_offset from the local file queue of
                                    // the named realm. last_offset is read as an int and widened
                                    // to a Long.
                                    val fileQueue = FileOffsetQueue(model.applicationContext, realmName)
                                    fileQueue.deleteByOffset(lastOffset.toLong())
                                }
                            }
                        }
                    }
                }
            } catch (e: JSONException) {
                Log.e(TAG, "Failed to parse JSON: ${e.message}")
            }
        }
    }

    //Converts syncframe to ecr trx and send ack
    private fun parseSyncFrame(syncFrameBytes: ByteArray, offset: Long) {
        // A frame that cannot be parsed is logged and dropped. It is not stored or acknowledged,
        // so the server never gets an ack for that offset.
        val syncFrame = try {
            Frame.parse(syncFrameBytes)
        } catch (e: Exception) {
            Log.e(TAG, "Cant parse frame: $e")
            return
        }

        // Uses the realm's string id when the realm is known, and the numeric id as text
        // otherwise. Queues and the last-offset lookup are keyed by this value.
        var realmId = syncFrame.realm.toString()
        val realm = Realms.getRealmById(syncFrame.realm)
        realm?.let { r -> realmId = r.strId }

        try {
            // Every frame except the two full-file types is recorded with its server offset. A
            // storage failure is only logged, and processing goes on.
            if (syncFrame.type != InboundSyncService.FRAME_TYPE_FULL_FILE && syncFrame.type != InboundSyncService.FRAME_TYPE_FULL_FILE_V2) {
                val queue = ServerOffsetQueue(model.applicationContext, realmId)
                queue.put(syncFrame.content, offset)
            }
        } catch (e: Exception) {
            Log.e(
                TAG, "Failed to store server offset: ${e.message}", e
            )
        }

        // Runs before the action handling and the gap check, so a LAST_OFFSET cleanup happens even
        // when the frame itself is later held back for a gap.
        checkLastOffset(syncFrame)

        // Action messages are handled by msg_type before the frame is also stored and acked by the
        // offset logic below. An unknown msg_type falls through to that logic.
        if (syncFrame.type == InboundSyncService.FRAME_TYPE_ACTION_MESSAGE) {
            val jsonObject = JSONObject(syncFrame.content)
            val raw = jsonObject["msg_type"]

            when (raw) {
                "BACKUP" -> {
                    requestBackup()
                }
                "RESTORE" -> {
                    // A missing or non-Boolean status counts as false. A false status also resets
                    // the model's restore status before the broadcast.
                    var status = jsonObject.opt("status") as? Boolean ?: false
                    if (!status) {
                        model.setRestoreStatus(status, "")
                    }
                    requestRestore(status)
                }
                "NOTIFICATION" -> {
                    val subject = jsonObject.opt("subject") as? String
                    val body = jsonObject.opt("body") as? String
                    notificationReceived(subject, body)
                }
                "REQUEST_DOCUMENT" -> {
                    Log.d(TAG, "Received request for document")
                    val collectionName: String? = jsonObject["collection"] as? String
                    val id: String? = jsonObject["id"] as? String
                    if (!collectionName.isNullOrEmpty() && !id.isNullOrEmpty()) {
                        Log.d(TAG, "Requesting document $collectionName $id")
                        model.messengerService.requestDocument(collectionName, id)
                    }
                }
                "REQUEST_RECEIPT" -> {
                    Log.d(TAG, "Request receipt")
                    try {
                        val identityId: String? = jsonObject["identity_id"] as? String
                        val closedReceiptNumber: String? = jsonObject["closedReceiptNumber"] as? String
                        Log.d("InboundHttpSyncService", "Request receipt $closedReceiptNumber")
                        // year is optional and becomes an empty string when absent.
                        val year: String = if (jsonObject.has("year")) {
                            jsonObject.getString("year")
                        } else {
                            ""
                        }
                        if (!closedReceiptNumber.isNullOrEmpty() && !identityId.isNullOrEmpty()) {
                            Log.d(TAG, "Requesting receipt $closedReceiptNumber $year")
                            model.messengerService.requestReceipt(identityId, closedReceiptNumber, year)
                        }
                    } catch (e: Exception) {
                        Log.e("InboundHttpSyncService", "Error requesting receipt: $e")
                    }
                }
                "UPDATE_DOCUMENT" -> {
                    try {
                        val collectionName: String? = jsonObject["collection"] as? String
                        val documentId: String? = jsonObject["id"] as? String

                        if (!collectionName.isNullOrEmpty() && !documentId.isNullOrEmpty()) {
                            // The "data" field holds JSON as a string, so it is parsed a second
                            // time into an object before the update.
                            val dataString = jsonObject.getString("data")
                            val dataJSON = JSONObject(dataString)
                            DataUpdater(model).updateData(collectionName, dataJSON, documentId)
                        }
                    } catch (e: Exception) {
                        Log.e("InboundHttpSyncService", "Error updating document: $e")
                    }
                }
                "REQUEST_MISSING_OFFSETS" -> {
                    val requestId: String? = jsonObject["request_id"] as? String
                    // toString keeps the raw JSON text of the field (for example an array). The
                    // offset of the frame that carried it is passed on as realmOffset.
                    val missingOffsets: String = jsonObject["missing_offsets"].toString()
                    if (!requestId.isNullOrEmpty() && !missingOffsets.isNullOrEmpty()) {
                        model.messengerService.processMissingOffset(offset, requestId, missingOffsets)
                    }
                }

            }
        }

        //check last offset
        val adapter = TrxItemAdapter()
        // Takes the highest stored offset for this realm key. With no stored entity, lastOffset
        // stays 0, which skips the gap check below.
        val entity = adapter.findLastOffset(realmId)

        var lastOffset: Long = entity?.offset ?: 0

        if (lastOffset != 0L) {
            // lastOffset now holds the expected next offset. For example, if the last stored
            // offset is 41, offset 42 is saved, offset 45 triggers a request for 42, and offset 40
            // is saved as well, because only offsets above the expected one count as gaps.
            lastOffset++

            // Gap in offsets: a preceding frame is missing
            if (offset > lastOffset && didEverFullySynchronize()) {
                // For realm id 7 a gap is not filled. The frame is acked without being stored.
                if (offset > lastOffset && syncFrame.realm != 7) {
                    // The frame at the expected offset is requested from the server; the received
                    // frame is neither saved nor acked here.
                    exponentialWithRandomRetry(syncFrame.realm, lastOffset)
                } else {
                    model.messengerService.sendConfirmationAckMessage(
                        offset,
                        syncFrame.realm,
                        syncFrame.type
                    )
                }
            } else {
                // Reached when the offset is at or below the expected one, or when the device has
                // not yet fully synchronized. In both cases gaps are accepted as they are.
                model.ecrTrxService.add(
                    syncFrame.type,
                    syncFrame.realm,
                    realmId,
                    syncFrame.content,
                    offset
                ) { savedEntity, error ->
                    if (error != null) {
                        Log.e(
                            TAG,
                            "Failed to save ECR TRX ${savedEntity?._id} error $error"
                        )
                        // On a save error nothing is acked, so the server still treats the offset
                        // as unconfirmed.
                        return@add
                    }
                    //Push ACK to server only when android apply data successfully
                    model.messengerService.sendConfirmationAckMessage(
                        offset,
                        syncFrame.realm,
                        syncFrame.type
                    )
                    // The ack is sent before the requests queue is synchronized, and only after
                    // the save has succeeded.
                    requestsService.synchronize()
                }
            }
        } else {
            // First frame for this realm key: there is nothing to compare against, so the frame is
            // stored and acked after a successful save.
            model.ecrTrxService.add(
                syncFrame.type,
                syncFrame.realm,
                realmId,
                syncFrame.content,
                offset
            ) { savedEntity, error ->
                if (error != null) {
                    Log.e(
                        TAG,
                        "Failed to save ECR TRX ${savedEntity?._id} error $error"
                    )
                    return@add
                }
                //Push ACK to server only when android apply data successfully
                model.messengerService.sendConfirmationAckMessage(
                    offset,
                    syncFrame.realm,
                    syncFrame.type
                )
                requestsService.synchronize()
            }
        }
    }


    private fun retryProcessingData(syncFrameBytes: ByteArray, realm: Int, offset: Long) {
        try {
            val maxRetries = 4 // 4 times to with exponential backoff

            for (i in 1..maxRetries) {
                try {
                    Log.e(TAG, "Retry process offset: $offset")

                    parseSyncFrame(syncFrameBytes, offset)
                    break
                } catch (e: Exception) {
                    if (i < maxRetries) {
                        val waitTime = exponentialBackoff(i)

                        Log.d(
                            TAG,
                            "Retrying $i occurs at ${java.util.Date()} time, after ${waitTime} seconds"
                        )
                        Thread.sleep(waitTime * 1000)
                    } else {
                        exponentialWithRandomRetry(realm, offset)

                    }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error exponential backoff retry: $e")
        }
    }

    /**
     * Runs on the calling thread and sleeps between attempts, so that thread is blocked for the
     * whole backoff.
     */
    private fun exponentialWithRandomRetry(realm: Int, offset: Long) {

        val realmById = Realms.getRealmById(realm)
        // Only a synchronous throw from requestMissingOffset counts as a failed attempt. Errors
        // reported later through the HTTP callback are logged there and do not loop back here.
        val maxRetries = 4 // 4 times with exponential backoff

        try {
            for (i in 1..maxRetries) {
                try {
                    Log.e("InboundHttpSyncService", "Realm: $realm -> Request missing for offset: $offset")

                    requestMissingOffset(realm, offset)
                    break
                } catch (e: Exception) {
                    // Attempts 1 to 3 each wait exponentialBackoff(i) seconds before retrying. The
                    // fourth failure stops retrying.
                    if (i < maxRetries) {
                        val waitTime = exponentialBackoff(i)
                        Log.d(
                            "InboundHttpSyncService",
                            "Retrying $i occurs at ${java.util.Date()} time, after ${waitTime} seconds"
                        )
                        Thread.sleep(waitTime * 1000)
                    } else {
                        Log.e("InboundHttpSyncService", "Skip ECR TRX Frame")
                        // Records a placeholder entry of type 3 with the content "-SKIP_OFFSET-"
                        // at the missing offset. Later frames then see it as the last stored
                        // offset and no longer count the missing one as a gap.
                        model.ecrTrxService.add(
                            3,
                            realm,
                            realmById?.strId.toString(),
                            "-SKIP_OFFSET-",
                            offset
                        )
                    }
                }
            }

        } catch (e: Exception) {
            Log.e(TAG, "Error exponential backoff retry: $e")
        }
    }

    private fun exponentialBackoff(attempt: Int): Long {
        // Jitter lies in [-1000, 1000) ms, which is [-1.0, 0.999) seconds.
        val jitterMillis: Long = Random.nextLong(-1000, 1000)
        val jitterSeconds = jitterMillis * 0.001

        // toLong truncates toward zero, so the result is 2^attempt or 2^attempt - 1. For example,
        // attempt 3 gives 8 + 0.4 → 8 or 8 - 0.3 → 7. Callers multiply by 1000 to get
        // milliseconds.
        val waitTime = (2.0.pow(attempt) + (jitterSeconds)).toLong()
        return waitTime   //after 2,4,8,16,32.... seconds & random milliseconds
    }

    /**
     * Invoked when a BACKUP action message arrives. Without a handler the request is ignored.
     */
    var onBackupRequested: (() -> Unit)? = null

    fun requestBackup() {
        onBackupRequested?.invoke()
    }

    /**
     * All these intents go through LocalBroadcastManager, so only receivers registered with it in
     * this process, whose filter matches both the action and the category, get them.
     */
    fun requestDocument(collectionName: String, id: String) {
        val intent = Intent("com.torratix.ecrmodel.ACTION_REQUEST_DOCUMENT")
        intent.addCategory("com.torratix.ecrmodel.CATEGORY_REQUEST_DOCUMENT")
        intent.putExtra("com.torratix.ecrmodel.EXTRA_REQUEST_DOCUMENT_ID", id)
        intent.putExtra("com.torratix.ecrmodel.EXTRA_REQUEST_DOCUMENT_COLLECTION", collectionName)
        LocalBroadcastManager.getInstance(model.baseContext).sendBroadcast(intent)
    }

    fun requestReceipt(identityId: String, closedReceiptNumber: String, year: String) {
        val intent = Intent("com.torratix.ecrmodel.ACTION_REQUEST_RECEIPT")
        intent.addCategory("com.torratix.ecrmodel.CATEGORY_REQUEST_RECEIPT")
        intent.putExtra("com.torratix.ecrmodel.EXTRA_REQUEST_RECEIPT_IDENTITY_ID", identityId)
        intent.putExtra("com.torratix.ecrmodel.EXTRA_REQUEST_RECEIPT_NUMBER", closedReceiptNumber)
        intent.putExtra("com.torratix.ecrmodel.EXTRA_REQUEST_RECEIPT_YEAR", year)
        LocalBroadcastManager.getInstance(model.baseContext).sendBroadcast(intent)
    }

    fun requestRestore(status: Boolean?) {
        val intent = Intent("com.torratix.ecrmodel.ACTION_RESTORE")
        intent.addCategory("com.torratix.ecrmodel.CATEGORY_RESTORE")
        // The cast selects the Serializable overload of putExtra, which lets a null status be
        // stored. The Boolean overload takes only a non-null value.
        intent.putExtra("com.torratix.ecrmodel.EXTRA_RESTORE_STATUS", status as Serializable?)
        LocalBroadcastManager.getInstance(model.baseContext).sendBroadcast(intent)
    }

    fun notificationReceived(title: String?, message: String?) {
        val intent = Intent("com.torratix.ecrmodel.ACTION_NOTIFICATION_MESSAGE")
        intent.addCategory("com.torratix.ecrmodel.CATEGORY_NOTIFICATION_MESSAGE")
        intent.putExtra("com.torratix.ecrmodel.EXTRA_NOTIFICATION_MESSAGE", message)
        intent.putExtra("com.torratix.ecrmodel.EXTRA_NOTIFICATION_TITLE", title)
        LocalBroadcastManager.getInstance(model.baseContext).sendBroadcast(intent)
        // The notification is broadcast first and then saved to the message store, whatever the
        // broadcast outcome.
        storeMessage(title, message)
    }

    /**
     * realmOffset is the offset of the frame that carried the request, not a per-realm stored
     * offset.
     */
    fun processMissingOffset(realmOffset: Long, requestId: String, missingOffsets: String) {
        MissingOffsetResponseSender.send(model, realmOffset,  requestId, missingOffsets)
    }

    fun requestDataUsage(res: String) {
        val intent = Intent("com.torratix.ecrmodel.ACTION_DATA_USAGE")
        intent.addCategory("com.torratix.ecrmodel.CATEGORY_DATA_USAGE")
        intent.putExtra("com.torratix.ecrmodel.EXTRA_REQUEST_DATA_USAGE_FROM", res)
        LocalBroadcastManager.getInstance(model.baseContext).sendBroadcast(intent)
    }

    fun clearDataUsage() {
        val intent = Intent("com.torratix.ecrmodel.ACTION_CLEAR_DATA_USAGE")
        intent.addCategory("com.torratix.ecrmodel.CATEGORY_DATA_USAGE")
        LocalBroadcastManager.getInstance(model.baseContext).sendBroadcast(intent)
    }

    fun requestQueue() {
        onQueueRequested?.invoke()
    }

    /**
     * Keeps only the text between the first "<p>" and the next "</p>". "<p>Hi</p><p>x</p>" gives
     * "Hi". Text without "<p>" is kept whole, because substringAfter returns the original string
     * when the delimiter is missing.
     */
    private fun storeMessage(title: String?, message: String?) {
        val startString = "<p>"
        val endString = "</p>"
        val msgBody = message?.substringAfter(startString)?.substringBefore(endString)


        // The save result is only logged. A failed save does not affect the broadcast that has
        // already gone out.
        model.messageProvider.addMessage("NOTIFICATION", msgBody, title, null) { msgId, e ->
            if (e != null) {
                Log.d("tag", "message not saved")
            } else {
                Log.d("tag", "message is saved ${msgId?.title}")
            }
        }
    }

    // endregion

    internal fun parsingData(response: Response) {
        try {
            try {

                // The body is read once into a string. It expects {"data":[{"offset":...,
                // "msg_bytes":"<base64>"}, ...]}.
                val bodyResponse = response.body?.string()
                // A missing or malformed "data" array, or a bad entry, raises JSONException.
                // Entries before the bad one have already been processed, and the rest are
                // skipped.
                val jsonData = (JSONObject(bodyResponse.toString())).getJSONArray("data")
                val count = jsonData.length()
                if (count > 0) {
                    for (i in 0 until count) {
                        val jsonObject = jsonData.getJSONObject(i)
                        val offsetMessage = jsonObject.getLong("offset")
                        val messageBytes = jsonObject.getString("msg_bytes")

                        // Entries are processed in array order, and each one goes through the full
                        // parseSyncFrame path, including the gap check and the ack.
                        onFetchSuccess(offsetMessage, messageBytes)
                    }
                }

            } catch (e: JSONException) {
                Log.e(TAG, "Error parsing data: $e")
            }
        } finally {
            // Runs even after a JSON error, so the response body is released on every path through
            // this method.
            response.body?.close()
        }
    }

    /**
     * Asks the server over HTTPS for the frame at this realm and offset. The call returns at once,
     * and the result is handled in the callback.
     */
    private fun requestMissingOffset(realm: Int, offset: Long) {

        Log.d(TAG, "Request missing offset $offset realm $realm")

        model.apiManager.getHttpsQuery(
            APIEndpoints.getMissingOffset(),
            realm,
            offset,
           object : okhttp3.Callback {
                override fun onResponse(call: Call, response: Response) {
                    val contentType = response.header("Content-Type")
                    val isJson = contentType?.contains("application/json", ignoreCase = true)

                    // Only a 200 response whose Content-Type contains application/json is parsed.
                    // Every other response is just logged.
                    if (response.code == 200 && isJson == true) {
                        Log.d(TAG, "Successfully request missing offset $offset realm $realm")
                        parsingData(response)
                    } else {
                        Log.e(TAG, "Failed request missing offset,code: ${response.code}, content-type: $contentType")
                    }
                }

                override fun onFailure(call: Call, e: IOException) {
                    Log.e(TAG, "Error request missing offset, error: $e")
                }
            }
        )
    }

    // region Private Methods

    @Throws(IndexOutOfBoundsException::class)
    private fun consumeTransactionAckMessage(messageBody: ByteArray) {
        val buffer = ByteBuffer.wrap(messageBody)

        // Body layout is realm(4) + offset(8).
        val realm = buffer.int
        val offset = buffer.long

        // Notifies only the listener registered for this realm. An ack for a realm with no
        // listener is dropped.
        for (realmTransactionAckPair in realmTransactionAckPairs) {
            if (realmTransactionAckPair.realm != realm) {
                continue
            }

            realmTransactionAckPair.listener.onTransactionAckReceived(offset)
        }
    }

    private fun consumeRequestAckMessage(messageBody: ByteArray) {
        val buffer = ByteBuffer.wrap(messageBody)

        // Body layout is offset(8). The ack is not tied to a realm, so every registered listener
        // receives it.
        val offset = buffer.long
        for (requestAckListener in requestAckListeners) {
            requestAckListener.onRequestAckReceived(offset)
        }
    }

    fun didEverFullySynchronize(): Boolean {
        // When message sync is used, its result counts toward the returned value.
        if (model.useMessageSyncService) {
            if (!model.messageSyncService.didEverFullySynchronize()) return false
        }
        // The sync services are checked in order and evaluation stops at the first one that has
        // not fully synchronized.
        return model.catalogSyncService.didEverFullySynchronize()
                && model.warehouseSyncService.didEverFullySynchronize()
                && model.configService.didEverFullySynchronize()
                && model.ledgerSyncService.didEverFullySynchronize()
                && model.partnerSyncService.didEverFullySynchronize()
    }

    private fun isConnectedToInternet() : Boolean {
        return NetworkConnection.isConnectedToNetwork(
            model.applicationContext
        )
    }

    // endregion

    // region Listener Registration

    private val realmTransactionAckPairs = mutableListOf<RealmTransactionAckListenerPair>()

    fun registerTransactionAckListener(realm: Int, listener: TransactionAckListener) {
        // Replaces any earlier listener for this realm, so re-registering does not lead to
        // duplicate callbacks.
        realmTransactionAckPairs.removeAll { it.realm == realm }
        Log.d(TAG, "Registering transaction ack listener for realm $realm")
        Log.d(TAG, "Registering transaction realmTransactionAckPairs ${realmTransactionAckPairs.size}")
        realmTransactionAckPairs.add(RealmTransactionAckListenerPair(realm, listener))

    }

    private val requestAckListeners = mutableListOf<RequestAckListener>()

    /**
     * Listeners are appended without a duplicate check. Registering the same listener twice means
     * it is called twice per ack.
     */
    fun registerRequestAckListener(listener: RequestAckListener) {
        requestAckListeners.add(listener)
    }

    // endregion

    inner class WSListener : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            // Set before the HTTPS check below, so sends succeed from this point on.
            isWebSocketOpen = true

            // Kotlin groups this as (online && ledger uses HTTP) || catalog uses HTTP, so an HTTP
            // catalog service triggers the switch even without a connectivity check.
            if (isConnectedToInternet() && model.ledgerSyncService.inboundSyncService is InboundHttpSyncService ||
                model.catalogSyncService.getInboundSyncService() is InboundHttpSyncService) {
                Log.d(TAG, "force web socket after https, web socket is opened again")

                // Services are stopped, switched to WebSocket sync and restarted in this order,
                // and the connection type is then recorded as "WS".
                model.stopService(false)
                model.forceWsSync()
                model.startService(false)

                model.configService.config.device.connectionType = "WS"
            }
            Log.d(
                TAG, "Opened a connection to ws : ${response.request.url}"
            )
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            Log.d(
                TAG,
                "Received WS message"
            )

            // The first 4 bytes are read as a big-endian int holding the message type. The rest is
            // passed on as the body.
            val messageTypeBytes = bytes.substring(0, 4).toByteArray()
            val messageType = ByteBuffer.wrap(messageTypeBytes).int

            val messageBody = bytes.substring(4).toByteArray()
            when (messageType) {
                MESSAGE_TYPE_SYNC_FRAME -> {
                    consumeSyncFrameMessage(messageBody)
                }
                MESSAGE_TYPE_TRANSACTION_ACK -> {
                    consumeTransactionAckMessage(messageBody)
                }
                MESSAGE_TYPE_REQUEST_ACK -> {
                    consumeRequestAckMessage(messageBody)
                }
                else -> {
                    Log.w(
                        TAG,
                        "Unknown web socket message type '$messageType'"
                    )
                }
            }
        }

        /**
         * The flag is cleared before replying to the close, so no send starts on a closing socket.
         */
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            isWebSocketOpen = false

            Log.e(TAG, "Closing web socket connection.")

            // Answers the server's close with a normal close.
            webSocket.close(WS_NORMAL_CLOSURE_STATUS, null)

            // A forceHttps value of null counts as not forced, so reconnection still happens.
            if(model.configService.config.device.forceHttps() != true) {
                model.handler.postDelayed({
                    connectWS()
                }, WS_RECONNECT_DELAY_MS)
            }
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            isWebSocketOpen = false
            // Closes with 1002 and clears the flag before any reconnection or HTTPS switch is
            // decided.
            webSocket.close(1002, null)

            // Failures count toward the HTTPS switch only while the device is fully synchronized
            // and online.
            if (didEverFullySynchronize() && isConnectedToInternet()) {

                Log.d(TAG, "reconnectionCounter $reconnectionCounter")
                reconnectionCounter += 1

                // The 31st counted failure, while ledger or catalog still syncs over WebSocket,
                // schedules the switch to HTTPS.
                if (reconnectionCounter > 30
                    && (model.ledgerSyncService.inboundSyncService is InboundWSSyncService
                    || model.catalogSyncService.getInboundSyncService() is InboundWSSyncService)) {
                    Log.d(TAG, "force https after ws failed attempts $reconnectionCounter")

                    try {
                        Log.d(TAG, "stop service")
                        // Posted to the model handler with a 2 ms delay. The counter is reset only
                        // when this runnable runs.
                        model.handler.postDelayed({
                            model.stopService(false)
                            model.forceHttpSync()
                            model.startService(false)
                            model.configService.config.device.connectionType = "HTTPS"

                            reconnectionCounter = 0
                            Log.d(TAG, "start service")
                        }, 2L)
                    } catch (e: Exception) {
                        Log.d(TAG, e.message.toString())
                    }
                }
            }

            Log.d(
                TAG,
                "Web socket will try to reconnect in $WS_RECONNECT_DELAY_MS millis"
            )

            // The reconnect is scheduled unless HTTPS is forced. This check reads the forceHttps
            // value in effect when the failure is handled.
            if(model.configService.config.device.forceHttps() != true) {
                model.handler.postDelayed({
                    connectWS()
                }, WS_RECONNECT_DELAY_MS)
            }
        }
    }
}
