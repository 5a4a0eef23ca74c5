/*
 * Pulls inbound sync frames for one realm from an HTTP endpoint, stores them in offset order and
 * acknowledges the ones it handled. A runnable on the service handler reposts itself and calls
 * fetch, which hands a JSON reply to parsingData. Each frame goes through onFetchSuccess, whose
 * result is awaited before the next frame starts, and the stored frames are reported back with
 * sendConfirmationAck. When a frame's offset is not the one after the last stored offset, doRetry
 * waits with jittered exponential delays, then fills the gap from ServerOffsetQueue, falls back to
 * requestMissingOffset through doAttempt, and finally writes a skip barrier. The poll delay resets
 * to the first backoff step when frames arrive and climbs one step on each empty reply.
 */
package com.torratix.ecrmodel.sync

import android.os.HandlerThread
import android.util.Base64
import android.util.Log
import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.api.APIEndpoints
import com.torratix.ecrmodel.storage.ecrtrx.TrxItemAdapter
import com.torratix.ecrmodel.sync.filequeue.FileOffsetQueue
import com.torratix.ecrmodel.sync.filequeue.ServerOffsetQueue
import com.torratix.ecrmodel.utils.DataUpdater
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.io.IOException
import java.nio.charset.StandardCharsets
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref
import kotlin.math.pow
import kotlin.math.round
import kotlin.random.Random
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import unnamed.InboundMetricsRecorder
import unnamed.OutboundMetricsRecorder

/**
 * url is the queue endpoint polled by fetch; handlerThread goes to the superclass, whose handler
 * runs fetchRunnable and every retry delay posted below.
 */
open class InboundHttpSyncService(
    model: Model, realm: Realms.Realm, private val url: String, handlerThread: HandlerThread
) :
    InboundSyncService(model, realm, handlerThread) {
    /**
     * Delay ladder for polling, built once on first use; index 0 is used after a reply with frames
     * and the last entry is the ceiling reached after repeated empty replies.
     */
    private val backoffSteps: List<Long> by lazy { BackoffSteps() }
    /**
     * Position in backoffSteps; only resetBackoff and increaseBackoff change it, and it never goes
     * past lastIndex.
     */
    private var backoffIndex = 0
    /**
     * Source of the last stored offset per realm; every duplicate and gap check compares incoming
     * offsets against it.
     */
    private val trxAdapter: TrxItemAdapter = TrxItemAdapter()

    // Fetches the queue once, then reschedules itself after the current sync delay
    private val fetchRunnable = object : Runnable {
        // Inside the fetch lambda, this is the Runnable itself, so the completion reposts the same
        // object. The flag stops a second post, such as one from synchronize, from starting an
        // overlapping fetch.
        override fun run() {
            if (fetchInProgress) return
            fetchInProgress = true
            fetch {
                fetchInProgress = false
                handler.postDelayed(this, syncDelayMillis)
            }
        }
    }

    /**
     * Volatile because the completion that clears it runs on the HTTP callback thread, while run
     * reads it on the handler thread.
     */
    @Volatile
    internal var fetchInProgress: Boolean = false
    private fun resetBackoff() {
        backoffIndex = 0
        // After any reply that carried frames, the next poll waits backoffSteps[0].
        syncDelayMillis = backoffSteps[0]
    }

    private fun increaseBackoff() {
        // Clamped: once at the last step, further empty replies keep the delay at the last entry
        // instead of indexing past the list.
        if (backoffIndex < backoffSteps.lastIndex) backoffIndex++
        syncDelayMillis = backoffSteps[backoffIndex]
    }

    /**
     * Read by fetchRunnable when it reposts; it stays at DEFAULT_SYNC_DELAY_MILLIS until a parsed
     * reply resets or raises it.
     */
    var syncDelayMillis: Long = DEFAULT_SYNC_DELAY_MILLIS

    override fun start() {
        super.start()
        // Starts the poll loop at once; every later run is scheduled by fetchRunnable itself.
        handler.post(fetchRunnable)
    }

    /**
     * The barrier argument is not used. The call drops a pending delayed poll and polls now; if a
     * fetch is already running, the new run exits at the fetchInProgress guard and the running
     * fetch reposts the loop when it finishes.
     */
    override fun synchronize(barrier: String?) {
        if (!isHandlerInitialized) initializeHandler()
        handler.removeCallbacks(fetchRunnable)
        handler.post(fetchRunnable)
    }

    internal fun fetch(completion: () -> Unit) {
        model.apiManager.getHttps(url, object : Callback {
            override fun onResponse(call: Call, response: Response) {
                val contentType = response.header("Content-Type")
                // Only a 200 with a JSON content type is parsed. Any other status or content type,
                // or a transport failure, ends this poll with no ack and leaves the backoff
                // unchanged, so the next poll waits the current delay.
                val isJson = contentType?.contains("application/json", ignoreCase = true) == true
                if (response.code == 200 && isJson) {
                    parsingData(response) { completion() }
                } else {
                    Log.e(TAG, "Can't fetch sync queue, code: ${response.code}, content-type: $contentType")
                    completion()
                }
            }

            override fun onFailure(call: Call, e: IOException) {
                Log.e(TAG, "Error requesting server for sync queue: $e")
                completion()
            }
        })
    }

    /**
     * Runs on the HTTP callback thread and blocks it while each frame is processed. completion
     * goes through parsingDone with the local parsingCompleted flag, so it runs at most once
     * across all exit paths; on the ack path it runs only after the ack request answers.
     */
    private fun parsingData(response: Response, completion: () -> Unit) {
        var parsingCompleted = false
        try {
            // A null body becomes an empty object, which yields an empty data array and counts as
            // an empty reply for backoff.
            val jsonResponse = response.body?.string() ?: "{}"

            val frames = JSONObject(jsonResponse).optJSONArray(KEY_DATA) ?: JSONArray()

            if (frames.length() != 0) {
                // Any frame in the reply resets polling to the fastest step, even if none of them
                // ends up stored.
                resetBackoff()

                // Sorted ascending by offset so the gap checks in onFetchSuccess see frames in
                // order; an item without an offset throws here and the whole reply goes to the
                // catch below.
                val framesList = (0 until frames.length())
                    .map { frames.getJSONObject(it) }
                    .sortedBy { it.getLong(KEY_OFFSET) }

                var successfullySynced = false

                val result = JSONObject()
                // Filled only from this loop; the synchronized block below guards the copy into
                // the ack array.
                val successfulItemsList = Collections.synchronizedList(ArrayList<JSONObject>())

                framesList.forEach { item ->
                    val offset = item.getLong(KEY_OFFSET)
                    val data = item.getString(KEY_MESSAGE_BYTES)
                    val frameBytes = Base64.decode(data, Base64.DEFAULT)

                    // Bytes are counted for each decoded frame before parsing, so frames that
                    // later fail or are skipped still add to inbound usage.
                    InboundMetricsRecorder.addBytes(realm.strId, frameBytes.size, model)

                    val frame = try {
                        Frame.parse(frameBytes)
                    } catch (e: Exception) {
                        Log.e(TAG, "Cant parse frame: $e")
                        // One unparsable frame ends the whole batch: the return leaves
                        // parsingData, later frames are not processed and nothing from this reply
                        // is acknowledged.
                        parsingDone(completionInvoked = { parsingCompleted }, setCompletionInvoked = { parsingCompleted = it }, completion)
                        return
                    }
                    // The latch turns the callback-based onFetchSuccess into a wait of up to 30
                    // seconds per frame; callbackExecuted holds the success it reported.
                    val callbackExecuted = Ref.BooleanRef()
                    val countDownLatch = CountDownLatch(1)

                    onFetchSuccess(offset, frame) { success ->
                        callbackExecuted.element = success
                        countDownLatch.countDown()
                    }

                    // A timeout or a false result skips only this frame: return@forEach moves on
                    // to the next frame, and the skipped offset is left out of the ack.
                    val completed = countDownLatch.await(30, TimeUnit.SECONDS)

                    if (!completed) {
                        Log.e(TAG, "Timeout waiting for frame processing offset=$offset")
                        return@forEach
                    }
                    if (!callbackExecuted.element) {
                        return@forEach
                    }

                    successfullySynced = true
                    // One ack entry per handled frame. Example: frames at offsets 41 and 42 of
                    // type 2 for realm id 3 produce
                    // {"3":[{"offset":41,"frame_type":2},{"offset":42,"frame_type":2}]}.
                    val entry = JSONObject().apply {
                        put(KEY_OFFSET, offset)
                        put(KEY_FRAME_TYPE, frame.type)
                    }
                    successfulItemsList.add(entry)
                }

                val successfulItems = JSONArray().apply {
                    synchronized(successfulItemsList) {
                        successfulItemsList.forEach { put(it) }
                    }
                }
                // No frame succeeded, so the poll ends without posting an ack.
                if (successfulItems.length() == 0) {
                    parsingDone(completionInvoked = { parsingCompleted }, setCompletionInvoked = { parsingCompleted = it }, completion)
                    return
                }
                result.put(realm.id.toString(), successfulItems)
                val params = result.toString()
                // The poll completes inside the ack callback, so the next fetch is scheduled only
                // after the server answers or the request fails.
                sendConfirmationAck(params) {
                    parsingDone(completionInvoked = { parsingCompleted }, setCompletionInvoked = { parsingCompleted = it }, completion)
                }
                // Runs right after the ack is posted, not after it is answered, and only once at
                // least one frame was handled.
                if (successfullySynced) {
                    val appCtx = model.applicationContext
                    InboundMetricsRecorder.flushRealmTotalToFile(appCtx, realm.strId)
                }
            } else {
                // An empty data array moves polling one step slower.
                increaseBackoff()
                parsingDone(completionInvoked = { parsingCompleted }, setCompletionInvoked = { parsingCompleted = it }, completion)
            }

        } catch (e: Exception) {
            // Any exception here, such as a missing offset, bad Base64 text or a throw from
            // onFetchSuccess, is logged and reported to Crashlytics, and the poll ends without an
            // ack.
            Log.e(TAG, e.message.toString())
            FirebaseCrashlytics.getInstance().recordException(e)
            FirebaseCrashlytics.getInstance().sendUnsentReports()

            parsingDone(completionInvoked = { parsingCompleted }, setCompletionInvoked = { parsingCompleted = it }, completion)
        } finally {
            // Releases the response on every path, including the exception path.
            response.body?.close()
        }
    }

    /**
     * The ack outcome does not change what follows: on a non-200 reply or a failure, onAfterSync
     * still runs and completion is invoked, and nothing already stored is undone.
     */
    private fun sendConfirmationAck(ackPayload: String, completion: () -> Unit) {
        model.apiManager.postJson(APIEndpoints.confirmationAck(), ackPayload, object : Callback {
            override fun onResponse(call: Call, response: Response) {
                try {
                    if (response.code != 200) {
                        Log.d(TAG, "Failed to send confirmation ack, code: (${response.code})")
                    }
                    onAfterSync(null)
                } finally {
                    // completion sits in finally, so it still runs if onAfterSync throws.
                    response.body?.source()?.close()
                    completion.invoke()
                }
            }

            override fun onFailure(call: Call, e: IOException) {
                Log.e(TAG, "Error send confirmation ack, error: $e")
                onAfterSync(null)
                completion.invoke()
            }
        })
    }

    /**
     * Asks the server for frames starting at a missing offset. completion(true) comes only from a
     * 200 JSON reply whose frames were all stored, or whose empty list was turned into a skip
     * barrier.
     */
    private fun requestMissingOffset(realm: Int, offset: Long, completion: (Boolean) -> Unit) {
        model.apiManager.getHttpsQuery(
            APIEndpoints.getMissingOffset(),
            realm,
            offset,
            object : Callback {
                override fun onResponse(call: Call, response: Response) {
                    val contentType = response.header("Content-Type")
                    val isJson = contentType?.contains("application/json", ignoreCase = true) == true
                    if (response.code == 200 && isJson) {
                        parsingDataRequestMissingOffset(response, offset) { success -> completion(success) }
                    } else {
                        Log.e(TAG, "Failed request missing offset,code: ${response.code}, content-type: $contentType")
                        completion(false)
                    }
                }

                override fun onFailure(call: Call, e: IOException) {
                    Log.e(TAG, "Error request missing offset, error: $e")
                    completion(false)
                }
            })
    }

    /**
     * Stores the fetched frames one at a time, recursing from each store callback so the next
     * frame is checked only after the previous add finished. Example: with last offset 10 and
     * items 9, 11, 13, offset 9 is skipped, 11 is added, and if the store then reports 11 as last,
     * 13 fails the check and completion(false) ends the run.
     */
    internal fun processRequestMissingOffsetItemsSequentially(
        items: List<Pair<Long, Frame>>,
        index: Int,
        completion: (Boolean) -> Unit
    ) {
        if (index >= items.size) {
            completion(true)
            return
        }

        val (offset, frame) = items[index]

        // The last offset is read again at every step; 0 means nothing stored yet, and then any
        // offset is accepted.
        val lastOffset = trxAdapter.findLastOffset(realm.strId)?.offset ?: 0
        if (lastOffset != 0L && offset != lastOffset + 1) {
            if (offset <= lastOffset) {
                processRequestMissingOffsetItemsSequentially(items, index + 1, completion)
                return
            }

            Log.e(TAG, "Retry request missing offset: offset=$offset lastOffset=$lastOffset (gap in response)")
            completion(false)
            return
        }

        model.ecrTrxService.add(
            frame.type,
            realm.id,
            realm.strId,
            frame.content,
            offset
        ) { _, error ->
            if (error == null) {
                processRequestMissingOffsetItemsSequentially(items, index + 1, completion)
            } else {
                completion(false)
            }
        }
    }

    private fun parsingDataRequestMissingOffset(response: Response, missingOffset: Long, completion: (Boolean) -> Unit) {
        var parsingCompleted = false
        try {
            // toString turns a null body into the text null, which JSONObject rejects, so that
            // case ends in the catch with false; getJSONArray also throws when data is missing.
            val jsonResponse = response.body?.string().toString()

            val frames = JSONObject(jsonResponse).getJSONArray(KEY_DATA)

            if (frames.length() > 0) {
                val framesList = mutableListOf<Pair<Long, Frame>>()
                for (i in 0 until frames.length()) {
                    val item = frames.getJSONObject(i)

                    val offset = item.getLong(KEY_OFFSET)
                    val data = item.getString(KEY_MESSAGE_BYTES)
                    val frameBytes = Base64.decode(data, Base64.DEFAULT)
                    InboundMetricsRecorder.addBytes(realm.strId, frameBytes.size, model)
                    val frame = try {
                        Frame.parse(frameBytes)
                    } catch (e: Exception) {
                        Log.e(TAG, "Cant parse frame: $e")
                        // One unparsable frame fails the whole reply with false before any of its
                        // frames is stored, though earlier frames in it already went into
                        // ServerOffsetQueue.
                        parsingRequestMissingOffsetDone(completionInvoked = { parsingCompleted }, setCompletionInvoked = { parsingCompleted = it }, completion, false)
                        return
                    }
                    try {
                        // Frames other than the two full-file types are saved in ServerOffsetQueue
                        // by offset, the store that processGapRangeFromServerQueue reads; a
                        // failure there is only logged.
                        if (frame.type != InboundSyncService.FRAME_TYPE_FULL_FILE && frame.type != InboundSyncService.FRAME_TYPE_FULL_FILE_V2) {
                            ServerOffsetQueue(model.applicationContext, realm.strId).put(frame.content, offset)
                        }
                    } catch (e: Exception) {
                        Log.e(TAG, "Failed to store server offset: ${e.message}", e)
                    }

                    framesList.add(Pair(offset, frame))
                }

                processRequestMissingOffsetItemsSequentially(framesList, 0) { success ->
                    parsingRequestMissingOffsetDone(completionInvoked = { parsingCompleted }, setCompletionInvoked = { parsingCompleted = it }, completion, success)
                }
            } else {
                // The server has nothing for this offset, so a type 3 entry carrying the
                // -SKIP_OFFSET- marker is stored at it; success of that store reports true, which
                // lets gap filling step past the offset.
                Log.e(TAG, "Skip ECR TRX Frame, adding barrier for first missing offset=$missingOffset")

                model.ecrTrxService.add(
                    3,
                    realm.id,
                    realm.strId,
                    "-SKIP_OFFSET-",
                    missingOffset
                ) { _, error ->
                    parsingRequestMissingOffsetDone(completionInvoked = { parsingCompleted }, setCompletionInvoked = { parsingCompleted = it }, completion, error == null)
                }
            }

        } catch (e: Exception) {
            Log.e(TAG, e.message.toString())
            FirebaseCrashlytics.getInstance().recordException(e)
            FirebaseCrashlytics.getInstance().sendUnsentReports()

            parsingRequestMissingOffsetDone(completionInvoked = { parsingCompleted }, setCompletionInvoked = { parsingCompleted = it }, completion, false)
        } finally {
            response.body?.close()
        }
    }

    /**
     * Starts the wait-and-recheck loop at retry 1 with the last offset read in onFetchSuccess; an
     * exception thrown while scheduling reports false.
     */
    private fun retryProcessingData(offset: Long, frame: Frame, lastOffset: Long, completion: (Boolean) -> Unit) {
        try {
            doRetry(offset, this, frame, completion, 1, lastOffset)
        } catch (e: Exception) {
            Log.e(TAG, "Error exponential backoff retry: $e")
            completion(false)
        }
    }

    /**
     * Copies offsets firstMissing to endBefore - 1 from ServerOffsetQueue into the store as type 2
     * entries, one per store callback. completion(null) means the whole range was stored;
     * otherwise it receives the first offset whose get threw QueueEmptyException or whose store
     * failed. Example: firstMissing 11, endBefore 14, with 11 and 12 queued but not 13, gives
     * completion(13).
     */
    internal fun processGapRangeFromServerQueue(firstMissing: Long, endBefore: Long, completion: (Long?) -> Unit) {
        // An empty or reversed range counts as fully stored.
        if (firstMissing >= endBefore) {
            completion(null)
            return
        }
        try {
            val payload = ServerOffsetQueue(model.applicationContext, realm.strId)
                .get(firstMissing)
                .payload
            val payloadString = String(payload, StandardCharsets.UTF_8)
            Log.d(TAG, "Realm: ${realm.id} -> Processing offset=$firstMissing from ServerOffsetQueue (range $firstMissing..${endBefore - 1})")
            model.ecrTrxService.add(
                2,
                realm.id,
                realm.strId,
                payloadString,
                firstMissing
            ) { _, error ->
                if (error == null) {
                    processGapRangeFromServerQueue(firstMissing + 1, endBefore, completion)
                } else {
                    completion(firstMissing)
                }
            }
        } catch (e: ServerOffsetQueue.QueueEmptyException) {
            completion(firstMissing)
        }
    }

    /**
     * Fills the gap before the current frame, then stores that frame at latestFromServer. An
     * offset the queue lacks is requested from the server on its own; success there, including a
     * skip barrier, resumes the fill one offset later, so each round moves at least one step
     * toward endBefore.
     */
    internal fun fillGapAndProcessCurrentFrame(firstMissing: Long, endBefore: Long, frame: Frame, latestFromServer: Long, completion: (Boolean) -> Unit) {
        processGapRangeFromServerQueue(firstMissing, endBefore) { remainingMissing ->
            if (remainingMissing == null) {
                model.ecrTrxService.add(frame.type, realm.id, realm.strId, frame.content, latestFromServer) { _, error ->
                    completion(error == null)
                }
            } else {
                Log.e(TAG, "Realm: ${realm.id} -> First missing not in queue: $remainingMissing, requesting from server")
                exponentialWithRandomRetry(
                    realm.id,
                    remainingMissing
                ) { success ->
                    if (success) {
                        fillGapAndProcessCurrentFrame(remainingMissing + 1, endBefore, frame, latestFromServer, completion)
                    } else {
                        completion(false)
                    }
                }
            }
        }
    }

    /**
     * realm is the numeric realm id sent in the server query and shadows the realm property.
     */
    private fun exponentialWithRandomRetry(realm: Int, offset: Long, completion: (Boolean) -> Unit) {
        doAttempt(offset, realm, this, completion, 1)
    }

    /**
     * Stores the skip marker at offset so the stored sequence can move past an offset the server
     * could not supply; the string id comes from this service's own realm, and completion gets
     * true when the store succeeds.
     */
    internal fun addSkipBarrierAndComplete(realm: Int, offset: Long, completion: (Boolean) -> Unit) {
        Log.e(TAG, "Skip ECR TRX Frame, adding barrier for first missing offset=$offset")
        model.ecrTrxService.add(
            3,
            realm,
            this.realm.strId,
            "-SKIP_OFFSET-",
            offset
        ) { _, error ->
            completion(error == null)
        }
    }

    /**
     * Returns whole seconds; callers multiply by 1000. The sum is truncated toward zero, so
     * attempt 1 gives 2 plus a jitter in [-1, 1), that is 1 or 2 seconds; attempt 3 gives 7 or 8
     * and attempt 4 gives 15 or 16.
     */
    internal fun exponentialBackoff(attempt: Int): Long {
        // base delay = 1 second
        val baseDelay = 1.0

        // random jitter between -1.0 and +1.0 seconds, in millisecond steps
        val jitter = Random.nextLong(-1000L, 1000L) * 0.001

        // exponential delay: 2^attempt + jitter
        val delay = baseDelay * 2.0.pow(attempt.toDouble()) + jitter

        return delay.toLong()
    }

    // Checks if the received frame contains a "LAST_OFFSET" message
    // and updates the corresponding realm's `FileOffsetQueue` by deleting the offset entry.
    //
    // Expected JSON format:
    // {
    //   "msg_type": "LAST_OFFSET",
    //   "realm_id": <Int>,
    //   "last_offset": <Int>
    // }
    //
    // If the JSON contains a valid "LAST_OFFSET", it identifies the realm,
    // retrieves the corresponding `FileOffsetQueue`, and deletes the specified offset entry.
    //
    // Logs an error if the JSON parsing fails.
    private fun checkLastOffset(frame: Frame) {
        // Only handled for the 'messages' realm
        if (realm.id != Realms.MESSAGES.realm.id) return

        try {
            // Frame content that is not a JSON object lands in the JSONException catch and is only
            // logged.
            val jsonObject = JSONObject(frame.content)

            // Check if "msg_type" exists
            val msgType = jsonObject.optString("msg_type")
            if (msgType.isNullOrEmpty()) return  // Skip further processing

            // Ensure msgType is "LAST_OFFSET" before proceeding
            if (msgType != "LAST_OFFSET") return

            // Extract values safely
            val realmId = jsonObject.optInt("realm_id", -1)
            // -1 doubles as the missing marker, so a message carrying -1 for either field is
            // ignored.
            val lastOffset = jsonObject.optInt("last_offset", -1)

            // Validate extracted values
            if (realmId == -1 || lastOffset == -1) return

            // A realm id unknown to Realms ends the check without deleting anything.
            val realmStr = Realms.getRealmById(realmId)?.strId ?: return
            val fileOffsetQueue = FileOffsetQueue(model.applicationContext, realmStr)
            fileOffsetQueue.deleteByOffset(lastOffset.toLong())
        } catch (e: JSONException) {
            Log.e(TAG, "Failed to parse JSON: ${e.message}")
        }
    }

    /**
     * Formats with milliseconds in UTC with a literal Z suffix; a null date gives null.
     */
    private fun formatDateIsoUtc(date: Date?): String? {
        if (date == null) return null
        val formatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault())
        formatter.timeZone = TimeZone.getTimeZone("UTC")
        return formatter.format(date)
    }

    /**
     * Applies one fetched frame and reports true when it was stored or is a duplicate, false when
     * storing or gap handling failed. Exceptions from the control-message JSON below are not
     * caught here and reach the catch in parsingData, which ends the poll.
     */
    private fun onFetchSuccess(offset: Long, frame: Frame, completion: (Boolean) -> Unit) {
        val lastOffset = trxAdapter.findLastOffset(realm.strId)?.offset ?: 0L

        // Skip already processed frames, except for realm 7
        if (((realm.id != 7) && (offset <= lastOffset))) {
            // Duplicates report true, so their offsets are still included in the ack.
            Log.d(TAG, "Duplicate realm: ${realm.id} skipped offset=$offset lastOffset=$lastOffset")
            completion(true)
            return
        }

        try {
            if (frame.type != InboundSyncService.FRAME_TYPE_FULL_FILE && frame.type != InboundSyncService.FRAME_TYPE_FULL_FILE_V2) {
                // Saved before the gap check so this content can later fill a gap through
                // processGapRangeFromServerQueue.
                ServerOffsetQueue(model.applicationContext, realm.strId).put(frame.content, offset)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to store server offset: ${e.message}", e)
        }

        checkLastOffset(frame)

        if (frame.type == 5) {
            // Control messages complete through the store below, once the frame is saved.
            val completion: (Boolean) -> Unit = {}
            val contentMap = JSONObject(frame.content)
            // get throws when msg_type is missing; an unlisted type matches no branch, and the
            // frame is still stored like any other.
            when (contentMap.get("msg_type")) {
                "BACKUP" -> {
                    model.messengerService.requestBackup()
                    completion(true)
                }

                "RESTORE" -> {
                    // A missing or non-boolean status counts as false, which also clears the
                    // restore status before the restore request.
                    val status = contentMap.opt("status") as? Boolean ?: false
                    if (!status) {
                        model.setRestoreStatus(false, "")
                    }
                    model.messengerService.requestRestore(status)
                    completion(true)
                }

                "NOTIFICATION" -> {
                    val subject = contentMap.opt("subject") as? String
                    val body = contentMap.opt("body") as? String
                    model.messengerService.notificationReceived(subject, body)
                }

                "REQUEST_DOCUMENT" -> {
                    val collection = contentMap.get("collection") as? String
                    val docId = contentMap.get("id") as? String
                    Log.d(TAG, "REQUEST_DOCUMENT $docId")
                    if (!collection.isNullOrEmpty() && !docId.isNullOrEmpty()) {
                        model.messengerService.requestDocument(collection, docId)
                    }
                    completion(true)
                }
                "REQUIRE_DATA_USAGE" -> {
                    // Parse date range GMT from server payload if provided (epoch millis or ISO 8601)
                    val dateFrom = parseDateParamCompatible(contentMap, "from")
                    val dateTo = parseDateParamCompatible(contentMap, "to")
                    // Build map of TOTAL bytes per realm (inbound and outbound) within the given range
                    val inboundTotals = InboundMetricsRecorder.readTotalsByRealmBetweenDates(model.applicationContext, dateFrom, dateTo)
                    val inboundGrand = InboundMetricsRecorder.readGrandTotalBetweenDates(model.applicationContext, dateFrom, dateTo)
                    val outboundTotals = OutboundMetricsRecorder.readTotalsByRealmBetweenDates(model.applicationContext, dateFrom, dateTo, true)
                    val outboundGrand = OutboundMetricsRecorder.readGrandTotalBetweenDates(model.applicationContext, dateFrom, dateTo, true)
                    val onboardingTotal = InboundMetricsRecorder.readOnboardingTotalBetweenDates(model.applicationContext, dateFrom, dateTo)

                    // Rounds to two decimals: 1,572,864 bytes gives 1.5 and 1,000,000 bytes gives
                    // 0.95.
                    fun bytesToMb2(bytes: Long): Double {
                        val mb = bytes.toDouble() / (1024.0 * 1024.0)
                        return round(mb * 100.0) / 100.0
                    }
                    // Build JSON response
                    val request = JSONObject()
                    request.put("identityId", model.ecrPki.getIdentityIdFromSharedPrefs())
                    // A null date leaves the key out, since put with a null value removes it.
                    request.put("from", dateFrom?.time)
                    request.put("to", dateTo?.time)

                    // inbound
                    val jsonInbound = JSONObject()
                    jsonInbound.put("total_bytes", inboundGrand)
                    jsonInbound.put("total_mb", bytesToMb2(inboundGrand))
                    val jsonPerRealmIn = JSONObject()
                    for ((k, v) in inboundTotals) {
                        jsonPerRealmIn.put(k, v)
                    }
                    jsonInbound.put("per_realm", jsonPerRealmIn)
                    request.put("inbound", jsonInbound)

                    // outbound
                    val jsonOutbound = JSONObject()
                    jsonOutbound.put("total_bytes", outboundGrand)
                    jsonOutbound.put("total_mb", bytesToMb2(outboundGrand))
                    val jsonPerRealmOut = JSONObject()
                    for ((k, v) in outboundTotals) {
                        jsonPerRealmOut.put(k, v)
                    }
                    jsonOutbound.put("per_realm", jsonPerRealmOut)
                    request.put("outbound", jsonOutbound)

                    // onboarding
                    val jsonOnboarding = JSONObject()
                    jsonOnboarding.put("total_bytes", onboardingTotal)
                    jsonOnboarding.put("total_mb", bytesToMb2(onboardingTotal))
                    request.put("onboarding", jsonOnboarding)

                    model.messengerService.requestDataUsage(request.toString())
                    completion(true)
                }
                "CLEAR_DATA_USAGE" -> {
                    model.messengerService.clearDataUsage()
                    completion(true)
                }
                "REQUEST_RECEIPT" -> {
                    try {
                        val nodeId = contentMap.get("identity_id") as? String
                        val closedReceiptNumber  = contentMap.get("closedReceiptNumber") as? String
                        Log.d(TAG, "Request receipt $closedReceiptNumber")
                        // year stays empty when absent and is passed on as an empty string.
                        var year: String? = ""
                        if (contentMap.has("year")) { year  = contentMap.getString("year") }
                        if (!closedReceiptNumber.isNullOrEmpty() && !nodeId.isNullOrEmpty()) {
                            Log.d("MessengerService", "Requesting receipt $closedReceiptNumber $year")
                            model.messengerService.requestReceipt(nodeId, closedReceiptNumber, year ?: "")
                        }
                        completion(true)
                    } catch (e: Exception) {
                        Log.e(TAG, "Error requesting receipt: $e")
                        completion(true)
                    }

                }
                "UPDATE_DOCUMENT" -> {
                    try {
                        val collection = contentMap.get("collection") as? String
                        // docId is chosen in order: a non-null id field; for the configitems
                        // collection, the string _id inside data, else empty; otherwise the hex of
                        // a $binary base64 _id inside data; failing that, the hex of a new
                        // EntityId. An empty docId skips the update.
                        val docId: String
                        if (contentMap.has("id") && !contentMap.isNull("id")) {
                            docId = contentMap.optString("id", "").trim()
                        } else if (collection.equals("configitems", ignoreCase = true)) {
                            val data = contentMap.optJSONObject("data")
                            val idFromData = data?.optString("_id", "")?.trim().orEmpty()
                            if (idFromData.isNotBlank()) {
                                docId = idFromData
                            } else {
                                docId = ""
                            }
                        } else {
                            val fallback = extractHexIdFromData(contentMap)
                            if (!fallback.isNullOrBlank()) {
                                docId = fallback
                            } else {
                                val entityId = EntityId()
                                docId = entityId.toHexString()
                            }
                        }
                        Log.d(TAG, "Updating document $docId")
                        if (!collection.isNullOrEmpty() && !docId.isNullOrEmpty()) {
                            val dataStr = contentMap.getString("data")
                            val dataJson = JSONObject(dataStr)
                            DataUpdater(model).updateData(collection, dataJson, docId)
                        }
                        completion(true)
                    } catch (e: Exception) {
                        Log.e(TAG, "Error updating document: $e")
                        completion(true)
                    }

                }
                "REQUEST_MISSING_OFFSETS" -> {
                    val requestId = contentMap.get("request_id") as? String
                    // toString gives the JSON text of the value, so an array arrives as text such
                    // as [5,6]; the offset of this control frame is passed along with it.
                    val missingOffsets = contentMap.get("missing_offsets").toString()
                    if (!requestId.isNullOrEmpty() && !missingOffsets.isNullOrEmpty()) {
                        model.messengerService.processMissingOffset(offset, requestId, missingOffsets)
                    }
                    completion(true)
                }
                "BACKUP_ANDROID_QUEUE" -> {
                    Log.d(TAG, "Requesting queue file")
                    model.messengerService.requestQueue()
                    completion(true)
                }
            }
        }

        // Only offsets above lastOffset get here, since duplicates returned above. A last offset
        // of 0 accepts any first offset, and realm 7 is never gap-checked. Example: with last 10,
        // offset 11 is stored directly, while 14 goes to retryProcessingData to wait for 11 to 13.
        if (realm.id != 7 && lastOffset != 0L && offset != lastOffset + 1) {
            retryProcessingData(offset, frame, lastOffset) { success -> completion(success) }
            return
        }

        model.ecrTrxService.add(frame.type, realm.id, realm.strId, frame.content, offset) { _, error ->
            completion(error == null)
        }
    }

    // --- HEX helpers ---
    private fun bytesToHex(bytes: ByteArray): String = bytes.joinToString("") { b ->
        val v = b.toInt() and 0xFF
        v.toString(16).padStart(2, '0')
    }

    /**
     * Follows an _id shaped as data._id.$binary.base64 and returns its bytes as hex; a missing
     * level or invalid Base64 gives null.
     */
    private fun extractHexIdFromData(contentMap: JSONObject): String? {
        val data = contentMap.optJSONObject("data") ?: return null
        val id = data.optJSONObject("_id") ?: return null
        val binary = id.optJSONObject("\$binary") ?: return null
        val base64 = binary.optString("base64", null) ?: return null

        return try {
            val bytes = Base64.decode(base64, Base64.NO_WRAP)
            bytesToHex(bytes)
        } catch (_: IllegalArgumentException) {
            null
        }
    }

    /**
     * Returns the string _id inside data, or null when data is missing or the id is blank.
     */
    private fun extractStringIdFromConfigData(contentMap: JSONObject): String? {
        val data = contentMap.optJSONObject("data") ?: return null
        val id = data.optString("_id", "")
        return if (id.isNotBlank()) id else null
    }

    // Parse parameter that may be epoch millis (number) or ISO8601 string
    private fun parseDateParamCompatible(obj: JSONObject, key: String): Date? {
        val rawValue = obj.opt(key) ?: return null
        if (rawValue is Number) return Date(rawValue.toLong())
        if (rawValue is String) {
            val trimmed = rawValue.trim()
            if (trimmed.isNotEmpty()) {
                // Try a list of common ISO-8601 formats
                val formats = listOf(
                    "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
                    "yyyy-MM-dd'T'HH:mm:ss'Z'",
                    "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
                    "yyyy-MM-dd'T'HH:mm:ssXXX",
                    "yyyy-MM-dd"
                )
                // Patterns are tried in order with strict UTC parsing and the first that parses
                // wins. Offsets other than Z fail the first two patterns on the literal Z and are
                // taken by the XXX patterns; parse reads only a leading match, so the date-only
                // pattern also accepts longer text that starts with a date.
                for (f in formats) {
                    try {
                        val sdf = SimpleDateFormat(f, Locale.US)
                        sdf.isLenient = false
                        sdf.timeZone = TimeZone.getTimeZone("UTC")
                        return sdf.parse(trimmed)
                    } catch (_: Exception) { /* try next */
                    }
                }
            }
        }
        // Null for a missing key, an unsupported type, a blank string or text no pattern parses.
        return null
    }

    /**
     * Advances the messenger's reported offset by exactly one per processed frame instead of
     * copying the frame offset: a stored 41 becomes 42 whatever offset this frame had.
     */
    override fun onAfterFrameProcessed(type: Int, realm: Int, offset: Long) {
        super.onAfterFrameProcessed(type, realm, offset)
        val reportingOffset = model.messengerService.getOffset(this.realm.id)
        val reportOffset = reportingOffset + 1
        model.messengerService.setOffset(this.realm.id, reportOffset)
    }

    companion object {
        const val TAG = "InboundHttpSyncService"
        const val KEY_DATA = "data"
        const val KEY_MESSAGE_BYTES = "msg_bytes"
        const val KEY_OFFSET = "offset"
        const val KEY_FRAME_TYPE = "frame_type"

        /**
         * Shared limit: doRetry waits after retries 1 to 4 before filling the gap, and doAttempt
         * makes at most 4 server requests before writing a skip barrier.
         */
        const val MAX_RETRY_TIME = 4
        const val DEFAULT_SYNC_DELAY_MILLIS = 1000L // 1 second

        /**
         * Runs completion only the first time; the getter and setter wrap a caller's local flag so
         * the guard holds across all of that caller's exit paths.
         */
        internal fun parsingDone(completionInvoked: () -> Boolean, setCompletionInvoked: (Boolean) -> Unit, completion: () -> Unit) {
            if (completionInvoked() == false) {
                setCompletionInvoked(true)
                completion.invoke()
            }
        }

        /**
         * Same single-shot guard, passing result on.
         */
        internal fun parsingRequestMissingOffsetDone(completionInvoked: () -> Boolean, setCompletionInvoked: (Boolean) -> Unit, completion: (Boolean) -> Unit, result: Boolean) {
            if (completionInvoked() == false) {
                setCompletionInvoked(true)
                completion(result)
            }
        }

        /**
         * Rechecks one out-of-order frame against a fresh last offset. Example with lastOffset 10
         * and offset 14: retries 1 to 4 each wait exponentialBackoff(retryTime) seconds, about 2,
         * 4, 8 and 16, then reread the last offset. If it reaches 13 the frame is stored, if it
         * reaches 14 or more the frame counts as a duplicate, and at retry 5 the gap 11 to 13 goes
         * to fillGapAndProcessCurrentFrame.
         */
        private fun doRetry(offset: Long, service: InboundHttpSyncService, frame: Frame, completion: (Boolean) -> Unit, retryTime: Int, lastOffset: Long) {
            val expectedOffset = lastOffset + 1
            try {
                if (offset == expectedOffset) {
                    Log.d(TAG, "Realm: ${service.realm.id} -> Retry success: lastOffset caught up, processing offset: $offset")
                    service.model.ecrTrxService.add(frame.type, service.realm.id, service.realm.strId, frame.content, offset) { _, error ->
                        completion.invoke(error == null)
                    }
                    return
                }

                if (offset <= lastOffset) {
                    Log.d(TAG, "Realm: ${service.realm.id} -> Duplicate skipped offset=$offset lastOffset=$lastOffset")
                    completion.invoke(true)
                    return
                }

                if (retryTime > MAX_RETRY_TIME) {
                    Log.d(TAG, "Realm: ${service.realm.id} -> Gap: lastOffset=$lastOffset latest=$offset, checking ServerOffsetQueue for $expectedOffset..${offset - 1}")
                    service.fillGapAndProcessCurrentFrame(expectedOffset, offset, frame, offset, completion)
                    return
                }
                val delaySec = service.exponentialBackoff(retryTime)
                Log.d(TAG, "Realm: ${service.realm.id} -> Retry $retryTime: offset=$offset lastOffset=$lastOffset, waiting ${delaySec}s")

                // The wait runs on the service handler; delaySec is in seconds, so it is scaled to
                // milliseconds.
                service.handler.postDelayed({ doRetryAfterDelay(service, retryTime, offset, frame, completion) }, delaySec * 1000)

            } catch (e: Exception) {
                Log.e(TAG, "Error in retry: $e")
                completion(false)
            }
        }

        private fun doRetryAfterDelay(service: InboundHttpSyncService, retryTime: Int, offset: Long, frame: Frame, completion: (Boolean) -> Unit) {
            // Rereads the store so frames stored during the wait are seen before the next check.
            val lastOffset = service.trxAdapter.findLastOffset(service.realm.strId)?.offset ?: 0
            doRetry(offset, service, frame, completion, retryTime + 1, lastOffset)
        }

        /**
         * Requests offset from the server up to MAX_RETRY_TIME times, waiting
         * exponentialBackoff(attempt) seconds after each failed attempt; once attempt 4 fails, a
         * skip barrier is written and its store result becomes the answer.
         */
        internal fun doAttempt(offset: Long, realm: Int, service: InboundHttpSyncService, completion: (Boolean) -> Unit, attempt: Int) {
            try {
                Log.d(TAG, "Retry processing offset=$offset attempt=$attempt realm=$realm")

                service.requestMissingOffset(
                    realm,
                    offset
                ) { success ->
                    if (success) {
                        completion(true)
                    } else if (attempt < MAX_RETRY_TIME) {
                        val delaySec = service.exponentialBackoff(attempt)
                        service.handler.postDelayed({ doAttempt(offset, realm, service, completion, attempt + 1) }, delaySec * 1000)
                    } else {
                        service.addSkipBarrierAndComplete(realm, offset, completion)
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error exponential backoff retry: $e")
                completion(false)
            }
        }
    }
}
