/*
 * Receives sync frames for a data realm, applies them to MongoDB-backed local storage, and reports
 * progress, completion and errors. putSyncFrame posts each frame to the looper of
 * model.ecrTrxThread, where handleSyncFrame dispatches it by type. Delta frames are parsed as one
 * MongoDBTransaction and replayed. Barrier frames go to an overridable hook. FULL_FILE_V2 frames
 * poll status URLs, download one or more part files, drop the realm's collections and replay the
 * files' length-prefixed chunks in batches. Failures surface as InboundSyncError subclasses handed
 * to registered delegates, each processed frame stores a timestamp in shared preferences, and a
 * lock with conditions lets other threads wait until syncing stops.
 */
package com.torratix.ecrmodel.sync

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.util.Log

import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.Service
import com.torratix.ecrmodel.storage.MongoDBManager
import com.torratix.ecrmodel.storage.MongoDBOperation
import com.torratix.ecrmodel.storage.MongoDBTransaction

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets
import java.util.Date
import java.util.UUID
import java.util.concurrent.locks.ReentrantLock

import kotlin.concurrent.withLock
import kotlin.text.Charsets

import okhttp3.Response

import org.bson.Document
import org.json.JSONException
import org.json.JSONObject

import unnamed.InboundMetricsRecorder

/**
 * Base service for one realm. The realm property names the local realm whose timestamps and
 * metrics this instance records, while frames arriving through putSyncFrame carry their own
 * numeric realm id. handlerThread only backs handler; frame processing runs on model.ecrTrxThread
 * instead.
 */
open class InboundSyncService(
    model: Model,
    val realm: Realms.Realm,
    private val handlerThread: HandlerThread
) : Service(model) {

    /**
     * Lets callers check before touching handler, since reading the lateinit property before
     * initializeHandler or start has run throws UninitializedPropertyAccessException.
     */
    val isHandlerInitialized get() = this::handler.isInitialized

    /**
     * Created by initializeHandler on handlerThread's looper; each call replaces it with a new
     * Handler.
     */
    lateinit var handler: Handler

    /**
     * Set by start and cleared by stop; start's early return reads it, but only after handler has
     * already been rebuilt.
     */
    var isStarted: Boolean = false
    /**
     * Guarded by lock together with isNotSyncingCondition; written through setIsSyncing and read
     * by awaitNotSyncing.
     */
    private var isSyncing: Boolean = false
    /**
     * Read by awaitNotPaused and written by pause, unpause and setPaused; only unpause signals
     * unpausedCondition. Frame handling in this class does not read it.
     */
    private var paused: Boolean = false
    /**
     * One lock serves both conditions, so a waiter on either must hold it while checking its flag.
     */
    private val lock = ReentrantLock()
    private val isNotSyncingCondition = lock.newCondition()
    private val unpausedCondition = lock.newCondition()
    /**
     * Called in registration order by publishError on the frame-processing thread; a delegate
     * added twice is called twice.
     */
    private val onErrorDelegates: MutableList<InboundSyncErrorDelegate> = mutableListOf()

    /**
     * Set to true at the start of every status-poll pass of a full file frame and never set back
     * to false in this class; the accessors only read and write the backing field.
     */
    var fullFrameAlreadyStarted: Boolean = false
        get() = field
        set(value) {
            field = value
        }

    fun getPaused(): Boolean = paused

    /**
     * Changes the flag without taking lock and without signalling, unlike unpause.
     */
    fun setPaused(value: Boolean) {
        paused = value
    }

    /**
     * Hook for barrier frames; the default ignores the barrier string, and handleSyncFrame flushes
     * the frame realm's metrics after it returns.
     */
    open fun handleBarrierFrame(barrier: String) {}

    /**
     * Empty hook; the base class does no setup of its own.
     */
    open fun initialize() {}


    /**
     * Clearing the flag signals every thread waiting in awaitNotSyncing; setting it signals
     * nobody, as no waiter here waits for syncing to begin.
     */
    internal fun setIsSyncing(value: Boolean) {
        lock.withLock {
            isSyncing = value
            if (!value) isNotSyncingCondition.signalAll()
        }
    }

    /**
     * Blocks the caller until isSyncing is false, returning at once if it already is. The while
     * loop rechecks the flag after each wake-up, so a spurious wake-up, or the flag being set
     * again before the waiter runs, sends it back to waiting.
     */
    @Throws(InterruptedException::class)
    fun awaitNotSyncing() {
        lock.withLock {
            while (isSyncing) {
                isNotSyncingCondition.await()
            }
        }
    }

    /**
     * Waits on unpausedCondition until paused is false, using the same recheck loop as
     * awaitNotSyncing.
     */
    @Deprecated("Inbound messaging based syncrhonization cannot be paused.")
    fun awaitNotPaused() {
        lock.withLock {
            while (paused) {
                unpausedCondition.await()  // Wait until unpaused
            }
        }
    }

    @Deprecated("Inbound messaging based syncrhonization cannot be paused.")
    fun pause() {
        Log.d("InboundSyncService", "Pausing (${this.javaClass.name})")
        paused = true
    }

    @Deprecated("Inbound messaging based syncrhonization cannot be paused.")
    fun unpause() {
        paused = false

        lock.withLock {
            unpausedCondition.signalAll()
        }
    }

    /**
     * Must run before handler is used; start calls it on every call.
     */
    fun initializeHandler() {
        handler = Handler(handlerThread.looper)
    }

    /**
     * Rebuilds handler even when already started and only then returns early, so a second call
     * replaces handler but leaves isStarted true.
     */
    open fun start() {
        initializeHandler()

        if (isStarted)  return

        isStarted = true
    }

    /**
     * Flushes the metrics total for this service's own realm, keyed by realm.strId, before marking
     * the service stopped; frames already posted to the transaction thread are still handled.
     */
    fun stop() {
        InboundMetricsRecorder.flushRealmTotalToFile(model.applicationContext, realm.strId)
        isStarted = false
    }

    /**
     * Frames are not handled on the caller's thread. A new Handler on model.ecrTrxThread's looper
     * queues the work, and every such Handler feeds the same message queue, so frames posted from
     * one thread are handled one at a time in posting order. The realm parameter is the frame's
     * numeric id and shadows the realm property.
     */
    fun putSyncFrame(type: Int, realm: Int, content: String, offset: Long) {
        Handler(model.ecrTrxThread.looper).post {
            handleSyncFrame(type, realm, content = content, offset = offset)
        }
    }

    /**
     * Runs on the transaction thread. Only the delta, barrier and FULL_FILE_V2 types are
     * dispatched; the other FRAME_TYPE constants, such as FRAME_TYPE_FULL or FRAME_TYPE_FULL_FILE,
     * reach the else branch and are only logged.
     */
    private fun handleSyncFrame(type: Int, realm: Int, content: String, offset: Long) {
        Log.d(TAG, "putSyncFrame realm ${realm}; type: ${type}; content: ${content}")

        // Only InboundSyncError is caught. Any other exception still runs the finally block and
        // then propagates out of the posted runnable.
        try {
            when (type) {
                FRAME_TYPE_DELTA -> {
                    handleDeltaFrame(realm, content)
                }
                FRAME_TYPE_BARRIER -> {
                    Log.d(TAG, "Frame type barrier")
                    handleBarrierFrame(content)
                    // Metrics are keyed by the frame's realm id through realmKey, not by the realm
                    // property, so a barrier for realm 3 flushes the total recorded under realm
                    // 3's key.
                    InboundMetricsRecorder.flushRealmTotalToFile(model.applicationContext, realmKey(realm))
                }
                FRAME_TYPE_FULL_FILE_V2 -> {
                    handleFileFullV2FrameMigrationPart(realm, content)
                }
                else -> {
                    Log.e(TAG, "Unknown sync frame type \'${type}\'")
                }
            }
        } catch (e: InboundSyncError) {
            // A FullFrameRetryError is published as every other error is, so the delegates ask for
            // a fresh full frame and this thread goes on to the frames after it.
            publishError(e, type, realm)

        } finally {
            // Runs for every frame, including unknown types, vetoed frames and frames whose
            // handling threw, so the last-synchronized time moves forward even when nothing was
            // applied.
            onAfterFrameProcessed(type, realm, offset)
        }
    }

    /**
     * Called only after a full file frame replays without error; the default stores the current
     * time as this service realm's last full synchronization.
     */
    open fun onAfterFullFrameSync() {
        setLastFullySynchronized(Date())
    }

    /**
     * The default ignores its arguments and stores the current time under this service's
     * realm.strId, whatever realm the frame carried. An override that skips super loses that
     * timestamp, and didEverSynchronize depends on it.
     */
    open fun onAfterFrameProcessed(type: Int, realm: Int, offset: Long) {
        setLastSynchronized(Date())
    }

    /**
     * Stores epoch milliseconds under the key "last_synced.<strId>". apply writes to disk
     * asynchronously, but later reads of the same preferences see the new value at once.
     */
    protected fun setLastSynchronized(date: Date) {
        val prefs = model.applicationContext.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE)
        with(prefs.edit()) {
            putLong("${SHARED_PREFS_KEY_LAST_SYNCED}.${realm.strId}", date.time)
            apply()
        }
    }

    /**
     * Same scheme under "last_fully_synced.<strId>", read back by getLastFullySynchronized and
     * didEverFullySynchronize.
     */
    protected fun setLastFullySynchronized(date: Date) {
        val prefs = model.applicationContext.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE)
        with(prefs.edit()) {
            putLong("${SHARED_PREFS_KEY_LAST_FULLY_SYNCED}.${realm.strId}", date.time)
            apply()
        }
    }

    /**
     * -1 is the default for a missing key and maps to null, meaning this realm never recorded a
     * sync; any other stored value becomes a Date, so 0 becomes the epoch.
     */
    protected fun getLastSynchronized(): Date? {
        val prefs = model.applicationContext.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE)
        val lastSyncedTime = prefs.getLong("${SHARED_PREFS_KEY_LAST_SYNCED}.${realm.strId}", -1)

        return if (lastSyncedTime != -1L) {
            Date(lastSyncedTime)
        } else {
            null
        }
    }

    /**
     * Mirror of getLastSynchronized for the full-sync key.
     */
    protected fun getLastFullySynchronized(): Date? {
        val prefs = model.applicationContext.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE)
        val lastSyncedTime = prefs.getLong("${SHARED_PREFS_KEY_LAST_FULLY_SYNCED}.${realm.strId}", -1)

        return if (lastSyncedTime != -1L) {
            Date(lastSyncedTime)
        } else {
            null
        }
    }

    /**
     * Empty hook; the base class starts no synchronization itself and ignores the barrier
     * argument.
     */
    open fun synchronize(barrier: String? = null) {}

    /**
     * Appends without deduplication; nothing here removes a delegate once added.
     */
    fun addErrorDelegate(delegate: InboundSyncErrorDelegate) {
        onErrorDelegates.add(delegate)
    }

    /**
     * Each delegate receives the error with the frame's type and numeric realm id. An exception
     * thrown by one delegate stops the loop, so the delegates after it are skipped, and it leaves
     * handleSyncFrame once the finally block has run.
     */
    private fun publishError(e: InboundSyncError, type: Int, realm: Int) {
        for (delegate in onErrorDelegates) {
            delegate.onInboundSyncError(e, type, realm)
        }
    }

    /**
     * True once any frame has been processed for this service's realm, since onAfterFrameProcessed
     * stores the time by default.
     */
    fun didEverSynchronize(): Boolean = getLastSynchronized() != null

    fun didEverFullySynchronize(): Boolean = getLastFullySynchronized() != null

    /**
     * Looks the id up in Realms and uses its strId, falling back to the decimal id, so an id with
     * no registered realm, say 42, yields "42".
     */
    private fun realmKey(realmId: Int): String = Realms.getRealmById(realmId)?.strId ?: realmId.toString()

    private fun handleFileFullV2FrameMigration(realm: Int, content: String) {
        if (realm == 2) {
            Log.d(TAG, "Inbound config sync ")
        }
        if (!model.realmProcessed.containsKey(realm)) {
            Log.d(TAG, "START handleFileFullV2FrameMigration realm ${realm}")
            var processError = false
            val file = prepareFileFromFileFrame(content, realm) ?: return
            InboundMetricsRecorder.addBytes(realmKey(realm), file.length().coerceAtLeast(0L), model, true)

            val listOfOperations = mutableListOf<MongoDBOperation>()

            MongoDBManager.withSynchronizationLock {
                try {
                    dropCollections(realm)
                    val fileInputStream = FileInputStream(file)
                    while (true) {
                        val moreChunksLeft = readNextFileFrameV2SafeChunkLimit(
                            inputStream = fileInputStream,
                            onChunkIsOperation = { operation, chunkSize ->
                                sendProgressBroadcast(realm, (chunkSize / 2).toDouble(), file.length().toDouble())
                                listOfOperations.add(operation)
                            },
                            onChunkIsAttributes = { /* DO_NOTHING */ })

                        // Operations are replayed in batches, smaller ones on older Android versions
                        val batchSize = if (Build.VERSION.SDK_INT < 24) 100 else 500
                        if (moreChunksLeft && listOfOperations.size % batchSize != 0) continue

                        model.storageService.replayOperationsWithInsertMany(listOfOperations)
                        if (listOfOperations.size % batchSize == 0) listOfOperations.clear()
                        if (!moreChunksLeft) break
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Couldn't replay an operation.")
                    processError = true
                }
            }

            file.delete()
            if (processError) {
                throw FullFrameError()
            }

            model.realmProcessed[realm] = true
            Log.d(TAG, "realm is processed ${model.realmProcessed}")
            Log.d(TAG, "FileFullV2 Frame's operations successfully replayed - realm ${realm}")

            onAfterFullFrameSync()
            onAfterSync(null)
            InboundMetricsRecorder.flushOnboardingToFile(model.applicationContext)
            when (realm) {
                1 -> { model.ledgerSyncService.broadcastFullFrameDone() }
                2 -> { model.configService.configSyncService.broadcastFullFrameDone() }
                3 -> { model.catalogSyncService.broadcastFullFrameDone() }
                5 -> { model.warehouseSyncService.broadcastFullFrameDone() }
                6 -> { model.partnerSyncService.broadcastPartnerFullFrameDone() }
                7 -> { model.messageSyncService.broadcastMessageFullFrameDone() }
            }
        } else {
            Log.e(TAG, "This realm ${realm} already processed")
        }
    }

    /**
     * Routes progress to the service matching the realm id. Ids 1, 2, 3, 5, 6 and 7 each have a
     * target, and any other id, such as 4, is dropped silently. The total is raised to at least
     * 1.0, so a zero-byte total is reported as 1.
     */
    internal fun sendProgressBroadcast(realm: Int, progress: Double, totalInput: Double) {
        val total = totalInput.coerceAtLeast(1.0)
        when (realm) {
            1 -> { model.ledgerSyncService.broadcastLedgerProgress(progress, total) }
            2 -> { model.configService.configSyncService.broadcastConfigProgress(progress, total) }
            3 -> { model.catalogSyncService.broadcastCatalogProgress(progress, total) }
            5 -> { model.warehouseSyncService.broadcastWarehouseProgress(progress, total) }
            6 -> { model.partnerSyncService.broadcastPartnerProgress(progress, total) }
            7 -> { model.messageSyncService.broadcastLedgerProgress(progress, total) }
        }
    }

    /**
     * Handles a FULL_FILE_V2 frame for a realm id at most once; a realm already marked in
     * model.realmProcessed is only logged. The steps run in a fixed order: prepare the part files,
     * which may block while polling and downloading; drop the realm's collections; replay every
     * file's chunks under MongoDBManager's synchronization lock; delete the files; and only then
     * mark the realm processed and fire the hooks and broadcasts.
     */
    private fun handleFileFullV2FrameMigrationPart(realm: Int, content: String) {
        if (!model.realmProcessed.containsKey(realm)) {
            Log.d(TAG, "START handleFileFullV2FrameMigration realm ${realm}")
            var processError = false
            val files = prepareFileFromFileFrameV2(content, realm)

            // An empty list means onBeforeSync or onBeforeFullFrameSync vetoed the frame.
            // Returning here leaves realmProcessed unset and the collections untouched, so a later
            // frame for this realm is handled again.
            if (files.isEmpty()) return

            // Shared across all part files; operations collect here until a batch boundary or the
            // end of a file.
            val listOfOperations = mutableListOf<MongoDBOperation>()

            // Dropping and replaying share one withSynchronizationLock call, the same wrapper that
            // delta replays use.
            MongoDBManager.withSynchronizationLock {

                try {
                    // dropCollections runs before the first chunk is read, and any exception from
                    // here to the end of the block is turned into processError.
                    dropCollections(realm)
                    Log.d(TAG, "Replaying FileFullV2 Frame's operations from ${files.size} file(s)")

                    // Calculate total file sizes for progress reporting
                    val totalFileSize = files.sumOf { it.length().coerceAtLeast(0L).toDouble() }
                    // Counts half of each operation chunk's declared body size. Headers and
                    // attribute chunks add nothing, so for well-formed files the final value is
                    // below half of totalFileSize. For parts of 6,000 and 4,000 bytes the total is
                    // 10,000.0, and a 1,000-byte operation body adds 500.0.
                    var cumulativeProgress = 0.0

                    // Files are read in download order, which follows the comma order of fileUri.
                    files.forEachIndexed { index, file ->
                        Log.d(TAG, "Processing file ${index + 1}/${files.size}: ${file.name}")
                        val fileInputStream = FileInputStream(file)
                        while (true) {
                            // Returns false only when fewer than four type bytes remain, that is
                            // at the end of this file; a malformed chunk throws StreamReadError,
                            // caught below.
                            val moreChunksLeft = readNextFileFrameV2SafeChunkLimit(
                                inputStream = fileInputStream,
                                onChunkIsOperation = { operation, chunkSize ->
                                    cumulativeProgress += (chunkSize / 2).toDouble()
                                    sendProgressBroadcast(realm, cumulativeProgress, totalFileSize)
                                    listOfOperations.add(operation)
                                },
                                onChunkIsAttributes = { /* DO_NOTHING */ })

                            // Operations are replayed in batches, smaller ones on older Android versions
                            val batchSize = if (Build.VERSION.SDK_INT < 24) 100 else 500
                            // The same batching applies, but the list is shared by every part file
                            // of the frame. It is cleared after every replay, so a remainder
                            // replayed at the end of one file is not carried into the next file.
                            if (moreChunksLeft && listOfOperations.size % batchSize != 0) continue

                            // With batchSize 500 and a file of 1,234 operations, replays run after
                            // the 500th and 1,000th operations, and a last one with 234 runs at
                            // the end of the file. An attribute chunk read just after a clear
                            // leaves the list empty, and 0 % 500 is 0, so this call can also
                            // receive an empty list.
                            model.storageService.replayOperationsWithInsertMany(listOfOperations)
                            listOfOperations.clear()
                            if (!moreChunksLeft) break
                        }
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Couldn't replay an operation.")
                    processError = true
                }
            }

            // Clean up all files
            files.forEach { it.delete() }

            // The files are already deleted here, whether or not replay failed. The FullFrameError
            // reaches the delegates through handleSyncFrame, and realmProcessed stays unset, so
            // the next full frame for this realm is processed.
            if (processError) {
                throw FullFrameError()
            }

            // Marked only after a clean replay; from now on, further FULL_FILE_V2 frames for this
            // realm id are skipped until something clears the map.
            model.realmProcessed[realm] = true
            Log.d(TAG, "realm is processed ${model.realmProcessed}")
            Log.d(TAG, "FileFullV2 Frame's operations successfully replayed - realm ${realm}")

            // The order matters for subclasses. The full-sync timestamp is stored first, then
            // onAfterSync gets null because there is no transaction token, then the service for
            // this realm id is told the full frame is done. Ids without a branch, such as 4, get
            // no broadcast.
            onAfterFullFrameSync()
            onAfterSync(null)
            when (realm) {
                1 -> { model.ledgerSyncService.broadcastFullFrameDone() }
                2 -> { model.configService.configSyncService.broadcastFullFrameDone() }
                3 -> { model.catalogSyncService.broadcastFullFrameDone() }
                5 -> { model.warehouseSyncService.broadcastFullFrameDone() }
                6 -> { model.partnerSyncService.broadcastPartnerFullFrameDone() }
                7 -> { model.messageSyncService.broadcastMessageFullFrameDone() }
            }
        } else {
            Log.e(TAG, "This realm ${realm} already processed")
        }
    }

    private fun readNextFileFrameV2Chunk(inputStream: FileInputStream, onChunkIsOperation: (MongoDBOperation, Int) -> Unit, onChunkIsAttributes: (MongoDBTransaction) -> Unit): Boolean {
        val chunkTypeBytes = ByteArray(4)
        val chunkSizeBytes = ByteArray(4)

        if (inputStream.read(chunkTypeBytes) != 4) {
            return false
        }

        val chunkType = ByteBuffer.wrap(chunkTypeBytes).int

        if (inputStream.read(chunkSizeBytes) != 4) {
            Log.e(TAG, "Couldn't read the next chunk size from a FileFullV2 Frame.")
            throw StreamReadError()
        }

        val chunkSize = ByteBuffer.wrap(chunkSizeBytes).int

        val chunkDataBytes = ByteArray(chunkSize)
        if (inputStream.read(chunkDataBytes) != chunkSize) {
            Log.e(TAG, "Couldn't read the chunk body from a FileFullV2 Frame.")
            throw StreamReadError()
        }

        val chunkBodyString = String(chunkDataBytes, Charsets.UTF_8)

        val chunkBody = try {
            Document.parse(chunkBodyString)
        } catch (e: Exception) {
            Log.e(TAG, "Couldn't parse the chunk body: $e")
            throw StreamReadError()
        }

        when (chunkType) {
            FILE_FRAME_CHUNK_TYPE_ATTRIBUTES -> {
                val transaction = MongoDBTransaction.fromDocument(chunkBody)
                if (transaction == null) {
                    Log.e(TAG, "Couldn't parse transaction from the FileFullV2 Frame's chunk body")
                    throw StreamReadError()
                }
                onChunkIsAttributes(transaction)
            }
            FILE_FRAME_CHUNK_TYPE_OPERATION -> {
                val operation = MongoDBOperation.fromDocument(chunkBody)
                if (operation == null) {
                    Log.e(TAG, "Couldn't parse operation from the FileFullV2 Frame's chunk body")
                    throw StreamReadError()
                }
                onChunkIsOperation(operation, chunkSize)
            }
            else -> {
                Log.w(TAG, "Unsupported chunk type.")
            }
        }

        return true
    }

    /**
     * Reads one chunk from a part file: a 4-byte big-endian type, a 4-byte big-endian size, then
     * that many bytes of UTF-8 JSON parsed with BSON Document.parse. Operation and attribute
     * chunks go to their callbacks; other types are logged and skipped, but their bodies are still
     * consumed and must still parse. Returns true after a whole chunk so the caller reads again.
     */
    private fun readNextFileFrameV2SafeChunkLimit(inputStream: FileInputStream, onChunkIsOperation: (MongoDBOperation, Int) -> Unit, onChunkIsAttributes: (MongoDBTransaction) -> Unit): Boolean {
        val chunkTypeBytes = ByteArray(4)
        val chunkSizeBytes = ByteArray(4)

        // Read chunk type (4 bytes)
        if (inputStream.read(chunkTypeBytes) != 4) {
            return false // End of stream
        }

        // ByteBuffer defaults to big-endian, so the bytes 00 00 00 02 give type 2, an operation
        // chunk.
        val chunkType = ByteBuffer.wrap(chunkTypeBytes).int

        // Read chunk size (4 bytes)
        if (inputStream.read(chunkSizeBytes) != 4) {
            Log.e(TAG, "Couldn't read the next chunk size from a FileFullV2 Frame.")
            throw StreamReadError()
        }

        // Parse and validate chunk size
        val rawChunkSize = ByteBuffer.wrap(chunkSizeBytes).int.toLong() and 0xFFFFFFFFL // Read as unsigned
        // The limit is 10,485,760 bytes; a size of exactly that passes, and one byte more throws
        // StreamReadError.
        if (rawChunkSize > 10 * 1024 * 1024) {
            Log.e(TAG, "Chunk size $rawChunkSize exceeds the maximum allowable limit.")
            throw StreamReadError()
        }

        // The conversion cannot overflow after the check, since the value is at most 10,485,760.
        val chunkSize = rawChunkSize.toInt()

        // Read chunk data incrementally
        val byteArrayOutputStream = ByteArrayOutputStream()
        // Bodies are copied in slices of at most 1,048,576 bytes, so a 2,500,000-byte body takes
        // reads of 1,048,576, 1,048,576 and 402,848 bytes.
        val buffer = ByteArray(1024 * 1024) // Read in 1MB chunks at a time
        var totalBytesRead = 0L
        while (totalBytesRead < chunkSize) {
            val bytesToRead = minOf(buffer.size.toLong(), chunkSize - totalBytesRead).toInt()
            val bytesRead = inputStream.read(buffer, 0, bytesToRead)
            // On an early end of file the body is shorter than declared and goes to parsing as it
            // is; onChunkIsOperation still receives the declared chunkSize, not the bytes read.
            if (bytesRead == -1) {
                break // Premature end of stream
            }
            byteArrayOutputStream.write(buffer, 0, bytesRead)
            totalBytesRead += bytesRead
        }

        val chunkBodyBytes = byteArrayOutputStream.toByteArray()

        // Parse chunk body
        val chunkBodyString = String(chunkBodyBytes, StandardCharsets.UTF_8)

        // Any parse failure, from truncated or non-JSON bytes, becomes StreamReadError; the
        // original exception is only logged.
        val chunkBody = try {
            Document.parse(chunkBodyString)
        } catch (e: Exception) {
            Log.e(TAG, "Couldn't parse the chunk body: $e")
            throw StreamReadError()
        }

        // Handle chunk type
        when (chunkType) {
            FILE_FRAME_CHUNK_TYPE_ATTRIBUTES -> {
                val transaction = MongoDBTransaction.fromDocument(chunkBody)
                if (transaction == null) {
                    Log.e(TAG, "Couldn't parse transaction from the FileFullV2 Frame's chunk body")
                    throw StreamReadError()
                }
                // Attribute chunks are checked as a MongoDBTransaction, but the replay path passes
                // a no-op callback, so they matter only through parse errors.
                onChunkIsAttributes(transaction)
            }
            FILE_FRAME_CHUNK_TYPE_OPERATION -> {
                val operation = MongoDBOperation.fromDocument(chunkBody)
                if (operation == null) {
                    Log.e(TAG, "Couldn't parse operation from the FileFullV2 Frame's chunk body")
                    throw StreamReadError()
                }
                // chunkSize is the declared body length, which the caller halves for progress.
                onChunkIsOperation(operation, chunkSize)
            }
            else -> {
                // Unknown types are skipped with a warning. Returning true keeps reading from the
                // next chunk header, because the body was already consumed.
                Log.w(TAG, "Unsupported chunk type.")
            }
        }

        return true
    }


    private fun readNextFileFrameV2ChunkMigration(inputStream: FileInputStream, onChunkIsOperation: (MongoDBOperation) -> Unit, onChunkIsAttributes: (MongoDBTransaction) -> Unit): Boolean {
        val chunkTypeBytes = ByteArray(4)
        val chunkSizeBytes = ByteArray(4)

        if (inputStream.read(chunkTypeBytes) != 4) {
            return false
        }

        val chunkType = ByteBuffer.wrap(chunkTypeBytes).int

        if (inputStream.read(chunkSizeBytes) != 4) {
            Log.e(TAG, "Couldn't read the next chunk size from a FileFullV2 Frame.")
            throw StreamReadError()
        }

        val chunkSize = ByteBuffer.wrap(chunkSizeBytes).int

        val chunkDataBytes = ByteArray(chunkSize)
        if (inputStream.read(chunkDataBytes) != chunkSize) {
            Log.e(TAG, "Couldn't read the chunk body from a FileFullV2 Frame.")
            throw StreamReadError()
        }

        val chunkBodyString = String(chunkDataBytes, Charsets.UTF_8)

        val chunkBody = try {
            Document.parse(chunkBodyString)
        } catch (e: Exception) {
            Log.e(TAG, "Couldn't parse the chunk body: $e")
            throw StreamReadError()
        }

        val listOfOperations = mutableListOf<MongoDBOperation>()
        when (chunkType) {
            FILE_FRAME_CHUNK_TYPE_ATTRIBUTES -> {
                val transaction = MongoDBTransaction.fromDocument(chunkBody)
                if (transaction == null) {
                    Log.e(TAG, "Couldn't parse transaction from the FileFullV2 Frame's chunk body")
                    throw StreamReadError()
                }
            }
            FILE_FRAME_CHUNK_TYPE_OPERATION -> {
                val operation = MongoDBOperation.fromDocument(chunkBody)
                if (operation?.action?.containsKey("_set") != true) {
                    Log.d("tag", "key is not _set --------------------------------------------- ")
                }
                if (operation == null) {
                    Log.e(TAG, "Couldn't parse operation from the FileFullV2 Frame's chunk body")
                    throw StreamReadError()
                }

                listOfOperations.add(operation)
            }
            else -> {
                Log.w(TAG, "Unsupported chunk type.")
            }
        }

        return false
    }

    /**
     * Applies one delta frame whose content is a JSON transaction. Empty content is ignored before
     * any metrics are recorded. Otherwise the UTF-8 byte count is recorded for the frame's realm
     * even when parsing fails or onBeforeSync vetoes, so the metrics count received bytes, not
     * applied ones.
     */
    private fun handleDeltaFrame(realm: Int, content: String) {
        if (content.isEmpty()) return
        val realmKey = realmKey(realm)
        // Counts bytes, not characters: "é" adds 2, and so does "ab".
        val deltaBytes = content.toByteArray(Charsets.UTF_8).size
        InboundMetricsRecorder.addBytes(realmKey, deltaBytes.toLong(), model)

        // An unparseable frame is dropped without publishing an error; handleSyncFrame still runs
        // onAfterFrameProcessed.
        val transaction = parseTransaction(content) ?: return

        // Subclasses may veto using the token and the raw content; a veto skips both the replay
        // and onAfterSync.
        if (!onBeforeSync(transaction.token, content)) {
            Log.d(TAG, "Synchronization aborted due to a false returned from onBeforeSync.")
            return
        }

        Log.d(TAG, "Replaying delta frame. token: \'${transaction.token}\'")
        // The replay runs inside withSynchronizationLock, the same wrapper full-frame replays use;
        // onAfterSync is called after it returns, outside the block.
        MongoDBManager.withSynchronizationLock {
            model.storageService.replayTransaction(transaction, false)
        }

        onAfterSync(transaction.token)
    }

    /**
     * Any exception from MongoDBTransaction.fromJson becomes null, so bad JSON and missing fields
     * look the same to handleDeltaFrame.
     */
    private fun parseTransaction(content: String): MongoDBTransaction? = try {
        MongoDBTransaction.fromJson(content)
    } catch (e: Exception) {
        Log.e(TAG, "Can't parse transaction from the sync frame: $e")
        null
    }

    private fun dropCollectionsAndReplay(realm: Int, transaction: MongoDBTransaction) {
        MongoDBManager.withSynchronizationLock {
            dropCollections(realm)
            Log.d(TAG, "Replaying full frame. token: \'${transaction.token}\'")
            model.storageService.replayTransaction(transaction, false)
        }
    }

    /**
     * Drops every collection listed for the realm id in Realms, in list order; an id with no
     * registered realm drops nothing. The local realm shadows both the parameter and the class
     * property.
     */
    private fun dropCollections(realm: Int) {
        val realm = Realms.getRealmById(realm)
        realm?.let {
            for (collection in it.collections) {
                Log.d(TAG, "Dropping collection \'${collection}\' before full frame replay.")
                model.storageService.dropCollection(collection)
            }
        }
    }

    /**
     * Malformed JSON and missing keys both yield null.
     */
    private fun parseFileFullFrame(content: String): FileFullFrameContents? {
        try {
            val jsonObject = JSONObject(content)
            // Both values are the raw strings from the frame; prepareFileFromFileFrameV2 splits
            // them on commas later.
            return FileFullFrameContents(
                fileUri = jsonObject.getString(FN_FILE_URI),
                fileStatusUri = jsonObject.getString(FN_FILE_STATUS_URI)
            )
        } catch (e: JSONException) {
            return null
        }

    }

    private fun prepareFileFromFileFrame(frameContent: String, realm: Int): File? {
        if (!onBeforeSync(null, null)) {
            Log.d(TAG, "Synchronization aborted due to a false returned from onBeforeSync.")
            return null
        }
        if (!onBeforeFullFrameSync()) {
            Log.d(TAG, "Synchronization of a full frame aborted due to a false returned from onBeforeSync.")
            return null
        }

        val frameContents = parseFileFullFrame(frameContent)
        if (frameContents == null) {
            Log.e(TAG, "Couldn't parse the contents of a file full frame.")
            throw FullFrameError()
        }

        while (true) {
            fullFrameAlreadyStarted = true

            var statusResponse: Response? = null
            try {
                statusResponse = model.apiManager.getSynchronouslyWithWsClient(frameContents.fileStatusUri)
                val responseCode = statusResponse.code
                Log.d(TAG, "responseCode: $responseCode")
                if (responseCode == 200) {
                    break
                } else if (responseCode == 204) {
                    Log.d(TAG, " >>>>>> FILE_STATUS_POLL_DELAY_MS $FILE_STATUS_POLL_DELAY_MS")
                    Thread.sleep(FILE_STATUS_POLL_DELAY_MS)
                } else {
                    Thread.sleep(FILE_STATUS_POLL_DELAY_MS)
                    throw FullFrameRetryError()
                }
            } catch (e: IOException) {
                Log.d(TAG, " >>>>>> FullFrameRetryError")
                model.realmProcessed.clear()
                Thread.sleep(FILE_STATUS_POLL_DELAY_MS)
                throw FullFrameRetryError()
            } finally {
                statusResponse?.body?.close()
            }
        }

        while (true) {
            val randomFileName = UUID.randomUUID().toString()

            try {
                Log.d(TAG, "start downloading file for realm: $realm")
                val file = model.apiManager.downloadFileSynchronously(
                    realm,
                    frameContents.fileUri,
                    File(model.getDir(DIRNAME_DOWNLOADS, Context.MODE_PRIVATE), randomFileName)
                )
                if (file != null) {
                    Log.d(TAG, " >>>>>> file.length() ${file.length()}")
                    if (file.length() != 0L) {
                        Log.d(TAG, " >>>>>> DONE")
                        return file
                    }
                    file.delete()
                    Log.d(TAG, " >>>>>> FILE IS EMPTY")
                } else {
                    throw FullFrameError()
                }

            } catch (e: Exception) {
                throw FullFrameRetryError()
            }

            Log.d(TAG, " >>>>>> FILE_NOT_READY ${FILE_STATUS_POLL_DELAY_MS}")
            Thread.sleep(FILE_STATUS_POLL_DELAY_MS)
        }
    }

    /**
     * Turns a FULL_FILE_V2 frame into local files and blocks the transaction thread until done. It
     * first asks onBeforeSync and onBeforeFullFrameSync, and an empty result tells the caller the
     * frame was vetoed. Then it polls every status URL until all report 200, and downloads every
     * file URL in order. Every wait lasts FILE_STATUS_POLL_DELAY_MS, and while it sleeps no other
     * posted frame is handled on that looper.
     */
    private fun prepareFileFromFileFrameV2(frameContent: String, realm: Int): List<File> {
        if (!onBeforeSync(null, null)) {
            Log.d(TAG, "Synchronization aborted due to a false returned from onBeforeSync.")
            return emptyList()
        }
        if (!onBeforeFullFrameSync()) {
            Log.d(TAG, "Synchronization of a full frame aborted due to a false returned from onBeforeSync.")
            return emptyList()
        }

        // A frame missing either key, or not JSON at all, is a FullFrameError rather than a retry.
        val frameContents = parseFileFullFrame(frameContent)
        if (frameContents == null) {
            Log.e(TAG, "Couldn't parse the contents of a file full frame.")
            throw FullFrameError()
        }

        // Splitting on commas and trimming gives one URL per part, so "a, b" becomes ["a", "b"].
        // The status list and the file list are walked separately, and their lengths are not
        // compared.
        val fileUrls = frameContents.fileUri.split(",").map { it.trim() }
        val fileStatusUrls = frameContents.fileStatusUri.split(",").map { it.trim() }

        Log.d(TAG, "Processing ${fileUrls.size} file(s)")

        statusCheckLoop@
        while (true) {
            // Set again on every pass, including each restart caused by a 204.
            fullFrameAlreadyStarted = true

            for ((index, statusUrl) in fileStatusUrls.withIndex()) {

                // An IOException while polling waits once and throws FullFrameRetryError, which
                // reaches the delegates before any file is downloaded.
                val responseCode = try {
                    val response = model.apiManager.getSynchronouslyWithWsClient(statusUrl)
                    val code = response.code
                    Log.d(TAG, "File ${index + 1}/${fileStatusUrls.size} response: $response")
                    Log.d(TAG, "File ${index + 1}/${fileStatusUrls.size} status code: $code")
                    code
                } catch (e: IOException) {
                    Log.d(TAG, "IOException while checking file status, retrying...")
                    Thread.sleep(FILE_STATUS_POLL_DELAY_MS)
                    throw FullFrameRetryError()
                }

                // A 204 from any URL sleeps and restarts from the first URL, so every URL must
                // answer 200 within a single pass. With three URLs where the second answers 204,
                // the next pass polls the first one again. Any other code waits and then throws
                // FullFrameRetryError.
                when (responseCode) {
                    200 -> {
                        // File ready, continue checking next
                    }
                    204 -> {
                        Log.d(TAG, "File ${index + 1} is still being prepared")
                        Thread.sleep(FILE_STATUS_POLL_DELAY_MS)
                        // Start checking again from the first file
                        continue@statusCheckLoop
                    }
                    else -> {
                        Thread.sleep(FILE_STATUS_POLL_DELAY_MS)
                        throw FullFrameRetryError()
                    }
                }
            }

            Log.d(TAG, "All files are ready")
            break@statusCheckLoop
        }


        // Filled in fileUrls order, which is the order the caller replays the files in.
        val downloadedFiles = mutableListOf<File>()

        fileUrls.forEachIndexed { index, fileUrl ->
            while (true) {
                // A random UUID plus a part suffix gives each attempt a new file name in the
                // private downloads directory, for example "<uuid>_part2" for the second URL.
                val randomFileName = UUID.randomUUID().toString() + "_part${index + 1}"

                try {
                    Log.d(TAG, "Downloading file ${index + 1}/${fileUrls.size}")
                    val file = model.apiManager.downloadFileSynchronously(
                        realm,
                        fileUrl,
                        File(model.getDir(DIRNAME_DOWNLOADS, Context.MODE_PRIVATE), randomFileName)
                    )

                    if (file != null) {
                        Log.d(TAG, "File ${index + 1} size: ${file.length()} bytes")
                        if (file.length() != 0L) {
                            Log.d(TAG, "File ${index + 1} downloaded successfully")
                            downloadedFiles.add(file)
                            break
                        } else {
                            file.delete()
                            Log.d(TAG, "File ${index + 1} is empty, retrying...")
                            Thread.sleep(FILE_STATUS_POLL_DELAY_MS)
                        }
                    } else {
                        // This FullFrameError is thrown inside the try, so the catch below turns
                        // it into FullFrameRetryError like every other failure.
                        throw FullFrameError()
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Error downloading file ${index + 1}: ${e.message}")
                    // Clean up any previously downloaded files
                    downloadedFiles.forEach { it.delete() }
                    throw FullFrameRetryError()
                }
            }
        }

        Log.d(TAG, "All ${downloadedFiles.size} file(s) downloaded successfully")
        return downloadedFiles
    }

    /**
     * Holds the two raw strings from a full file frame; for FULL_FILE_V2, each may list several
     * comma-separated URLs.
     */
    data class FileFullFrameContents constructor(val fileUri: String, val fileStatusUri: String)
    
    /**
     * Second veto for full frames, asked after onBeforeSync(null, null); returning false makes
     * prepareFileFromFileFrameV2 return an empty list.
     */
    open fun onBeforeFullFrameSync(): Boolean {
        return true
    }

    /**
     * Full frames pass null for both arguments; delta frames pass the transaction token and the
     * raw JSON.
     */
    open fun onBeforeSync(token: String?, content: String?): Boolean {
        return true
    }

    /**
     * Receives the delta's token, or null after a full frame.
     */
    open fun onAfterSync(token: String?) {}

    /**
     * Base of every error that handleSyncFrame catches and hands to the delegates; other exception
     * types are not caught there.
     */
    open class InboundSyncError : Exception()

    /**
     * Thrown for a chunk that can't be read or parsed; during replay it is caught and reported as
     * FullFrameError.
     */
    class StreamReadError : InboundSyncError()

    /**
     * Reported when a full frame can't be parsed or its operations can't be replayed.
     */
    open class FullFrameError : InboundSyncError()

    /**
     * Reported when status polling or downloading fails.
     */
    open class FullFrameRetryError : InboundSyncError()

    /**
     * Implemented by callers of addErrorDelegate; called on the frame-processing thread.
     */
    interface InboundSyncErrorDelegate {
        fun onInboundSyncError(e: InboundSyncError, type: Int, realm: Int)
    }

    companion object {
        const val TAG = "InboundSyncService"

        /**
         * Preference keys are built as "<key>.<realm strId>", giving one pair of timestamps per
         * realm in this file.
         */
        const val SHARED_PREFS_NAME = "ECR.InboundSync"
        const val SHARED_PREFS_KEY_LAST_SYNCED = "last_synced"
        const val SHARED_PREFS_KEY_LAST_FULLY_SYNCED = "last_fully_synced"

        /**
         * Keys read from a full file frame's JSON by parseFileFullFrame.
         */
        const val FN_FILE_STATUS_URI = "file_status_uri"
        const val FN_FILE_URI = "file_uri"
        /**
         * Name passed to Context.getDir for downloaded part files.
         */
        const val DIRNAME_DOWNLOADS = "downloads"

        /**
         * Chunk type values, read as big-endian ints from the chunk headers of a part file.
         */
        const val FILE_FRAME_CHUNK_TYPE_ATTRIBUTES = 1
        const val FILE_FRAME_CHUNK_TYPE_OPERATION = 2
        /**
         * Used for every wait in status polling and download retries: 3,000 ms, or 3 s.
         */
        const val FILE_STATUS_POLL_DELAY_MS = 3000L

        // Frame Type Constants
        const val FRAME_TYPE_FULL = 1
        /**
         * Of these, handleSyncFrame dispatches only DELTA, BARRIER and FULL_FILE_V2.
         */
        const val FRAME_TYPE_DELTA = 2
        const val FRAME_TYPE_BARRIER = 3
        const val FRAME_TYPE_FULL_FILE = 4
        const val FRAME_TYPE_FULL_FILE_V2 = 1004
        const val FRAME_TYPE_ACTION_MESSAGE = 5
        const val FRAME_TYPE_OFFSET_REQUEST_SYNC_SERVICE = 6

        const val ACTION_REQUEST_MISSING_OFFSET = "com.torratix.ecrmodel.ACTION_REQUEST_MISSING_OFFSET"

        const val ACTION_REQUEST_RECEIPT = "com.torratix.ecrmodel.ACTION_REQUEST_RECEIPT"
        const val CATEGORY_REQUEST_RECEIPT = "com.torratix.ecrmodel.CATEGORY_REQUEST_RECEIPT"

        const val EXTRA_REQUEST_RECEIPT_NUMBER = "com.torratix.ecrmodel.EXTRA_REQUEST_RECEIPT_NUMBER"
        const val EXTRA_REQUEST_RECEIPT_YEAR = "com.torratix.ecrmodel.EXTRA_REQUEST_RECEIPT_YEAR"
        const val EXTRA_REQUEST_RECEIPT_IDENTITY_ID = "com.torratix.ecrmodel.EXTRA_REQUEST_RECEIPT_IDENTITY_ID"

        const val EXTRA_REQUEST_REALM_OFFSET = "com.torratix.ecrmodel.EXTRA_REQUEST_REALM_OFFSET"
        const val EXTRA_REQUEST_OFFSET_ID = "com.torratix.ecrmodel.EXTRA_REQUEST_OFFSET_ID"

        const val CATEGORY_REQUEST_QUEUE = "com.torratix.ecrmodel.CATEGORY_REQUEST_QUEUE"

        const val CATEGORY_REQUEST_MISSING_OFFSET = "com.torratix.ecrmodel.CATEGORY_REQUEST_MISSING_OFFSET"

        const val ACTION_REQUEST_QUEUE = "com.torratix.ecrmodel.ACTION_REQUEST_QUEUE"

        const val ACTION_REQUEST_DOCUMENT = "com.torratix.ecrmodel.ACTION_REQUEST_DOCUMENT"
        const val CATEGORY_REQUEST_DOCUMENT = "com.torratix.ecrmodel.CATEGORY_REQUEST_DOCUMENT"
        const val EXTRA_REQUEST_DOCUMENT_COLLECTION = "com.torratix.ecrmodel.EXTRA_REQUEST_DOCUMENT_COLLECTION"
        const val EXTRA_REQUEST_DOCUMENT_ID = "com.torratix.ecrmodel.EXTRA_REQUEST_DOCUMENT_ID"
        const val EXTRA_REQUEST_OFFSET_DATA = "com.torratix.ecrmodel.EXTRA_REQUEST_OFFSET_DATA"

        const val ACTION_BACKUP = "com.torratix.ecrmodel.ACTION_BACKUP"
        const val CATEGORY_BACKUP = "com.torratix.ecrmodel.CATEGORY_BACKUP"

        const val ACTION_RESTORE = "com.torratix.ecrmodel.ACTION_RESTORE"
        const val EXTRA_RESTORE_STATUS = "com.torratix.ecrmodel.EXTRA_RESTORE_STATUS"
        const val CATEGORY_RESTORE = "com.torratix.ecrmodel.CATEGORY_RESTORE"

        const val ACTION_REQUEST_DATA_USAGE = "com.torratix.ecrmodel.ACTION_DATA_USAGE"
        const val CATEGORY_DATA_USAGE = "com.torratix.ecrmodel.CATEGORY_DATA_USAGE"
        const val EXTRA_REQUEST_DATA_USAGE = "com.torratix.ecrmodel.EXTRA_REQUEST_DATA_USAGE_FROM"

        const val ACTION_CLEAR_DATA_USAGE = "com.torratix.ecrmodel.ACTION_CLEAR_DATA_USAGE"

        const val ACTION_NOTIFICATION_MESSAGE = "com.torratix.ecrmodel.ACTION_NOTIFICATION_MESSAGE"
        const val ACTION_NOTIFICATION_MESSAGE_READ = "com.torratix.ecrmodel.ACTION_NOTIFICATION_MESSAGE_READ"

        const val CATEGORY_NOTIFICATION_MESSAGE = "com.torratix.ecrmodel.CATEGORY_NOTIFICATION_MESSAGE"

        const val EXTRA_NOTIFICATION_TITLE = "com.torratix.ecrmodel.EXTRA_NOTIFICATION_TITLE"
        const val EXTRA_NOTIFICATION_MESSAGE = "com.torratix.ecrmodel.EXTRA_NOTIFICATION_MESSAGE"
        const val EXTRA_NOTIFICATION_READ = "com.torratix.ecrmodel.EXTRA_NOTIFICATION_READ"
    }
}
