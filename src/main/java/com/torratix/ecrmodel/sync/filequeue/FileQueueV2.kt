package com.torratix.ecrmodel.sync.filequeue

import android.content.Context
import android.util.Log
import com.torratix.ecrmodel.utils.QueueLogger
import java.io.File
import java.util.Date

/**
 * A file-based queue implementation that persists data as files to disk.
 *
 * This queue provides reliable data storage with offset tracking, backup functionality,
 * and automatic recovery mechanisms. Each queue is associated with a realm ID.
 *
 * @param context Android context for file operations
 * @param id Realm identifier of the queue
 */
class FileQueueV2(
    private val context: Context,
    val id: String
) : Queue {

    /**
     * Base exception type for FileQueue operations.
     */
    abstract class FileQueueV2Exception : Exception()
    
    /**
     * Exception thrown when attempting to retrieve from an empty queue.
     */
    class QueueEmptyException : FileQueueV2Exception()
    
    /**
     * Exception thrown when the queue is busy with another operation.
     */
    class IsBusyException : FileQueueV2Exception()

    /**
     * File-backed entry with a name, string payload and offset; the queue methods shown here hand
     * out QueueItem instead.
     */
    class Item(val id: String, val payload: String, val offset: Long)

    /**
     * Set once get() hands out an item and cleared by commit() or discard(), so only one item is
     * in flight at a time. get() is not synchronized, so the check and the set are not atomic
     * across threads.
     */
    private var busy: Boolean = false

    // Directory for queue files
    private val dir: File
    
    // Backup directory for recovery purposes
    private val backupDir: File

    // Track the last store date and sequence for unique file naming
    var lastStoreDate: Date = Date()
    /**
     * Tie-breaker for names created within the same millisecond; see getNextFileName().
     */
    var sequence = 0

    init {
        // Each realm id gets its own subdirectory, so queues for different realms never see each
        // other's files.
        dir = File(context.getDir(FILE_QUEUE_DIRNAME, Context.MODE_PRIVATE), id)
        if (!dir.exists()) {
            dir.mkdirs()
        }
        
        // Backup copies share the file name of the main entry, so a damaged main file can be
        // matched to its backup by name.
        backupDir = File(context.getDir(FILE_BACKUP_QUEUE_DIRNAME, Context.MODE_PRIVATE), id)
        if (!backupDir.exists()) {
            backupDir.mkdirs()
        }
    }

    /**
     * Adds an item to the queue with string data and identifying information.
     * @param payload The string data to store in the queue
     * @param identifyingInfo Additional information to identify the item
     */
    @Synchronized
    override fun put(payload: String, identifyingInfo: String) {
        try {
            // Uses the platform default charset, while the byte overload decodes identifyingInfo
            // as UTF-8.
            val bytes = payload.toByteArray()
            if (bytes.isEmpty()) {
                // Thrown only so the catch below logs it; callers never see this exception.
                throw Exception("empty payload byte array")
            }
            // Nothing reaches the byte overload's own empty check, because empty payloads are
            // stopped above.
            put(bytes, identifyingInfo.toByteArray())
        } catch (ex: Exception) {
            // An empty payload is logged and swallowed; any other failure, such as an IO error
            // from writing, is logged and passed on to the caller.
            QueueLogger.logError(
                if (payload.isEmpty()) "empty_payload" else "put_failed",
                "Failed file queue put",
                ex,
                mapOf(
                    "realm" to id,
                    "payload" to payload,
                    "identifyingInfo" to identifyingInfo
                )
            )
            if (payload.isNotEmpty()) throw ex
        }
    }

    /**
     * Adds an item to the queue with byte array data.
     * Writes to both backup and main queue directories, and updates the offset.
     *
     * @param payload The byte array data to store
     * @param identifyingInfo Additional information to identify the item
     */
    @Synchronized
    fun put(payload: ByteArray, identifyingInfo: ByteArray) {
        // An empty file would look like a corrupt entry to get(), which deletes such files, so it
        // is never written.
        if (payload.isEmpty()) {
            QueueLogger.logError(
                "empty_payload",
                "Rejecting empty payload - no queue file written",
                data = mapOf(
                    "realm" to id,
                    "identifyingInfo" to String(identifyingInfo, Charsets.UTF_8)
                )
            )
            return
        }

        // Generate unique file name based on offset and timestamp
        val fileName = getNextFileName()

        // Write backup file, syncing it to disk for durability
        val backupFile = File(backupDir, fileName)
        // The backup is written and synced before the main file, so a crash in between leaves a
        // backup without a queue entry rather than the reverse.
        backupFile.outputStream().use {
            it.write(payload)
            it.flush()
            it.fd.sync()
        }

        // This value must equal the offset baked into fileName; both read the same stored offset,
        // and put() is synchronized so nothing advances it in between.
        val nextOffset = loadLatestOffset() + 1

        // Periodic cleanup of old backup files
        if (nextOffset % CLEANUP_INTERVAL == 0L) {
            // Runs only when the new offset is a multiple of 100 (100, 200, ...), so the backup
            // count can briefly exceed MAX_BACKUP_FILES.
            cleanupOldBackupFiles()
        }

        // Write and sync the main queue file
        val file = File(dir, fileName)
        file.outputStream().use {
            it.write(payload)
            it.flush()
            it.fd.sync()
        }

        // Update the latest offset
        storeLatestOffset(nextOffset)

        // Unreachable, because empty payloads return early above.
        if (payload.isEmpty()) {
            Log.w(TAG, "[SYNC] Empty payload detected - saved identifying info to backup: '${identifyingInfo}', offset: $nextOffset")
        } else {
            Log.d(TAG, "[SYNC] Enqueued item with id '$id' and offset $nextOffset: '$fileName'")
        }
    }

    /**
     * Retrieves the next item from the queue without removing it.
     * Handles empty files, read failures, and backup recovery.
     *
     * @return QueueItem containing the file name, content, and offset
     * @throws QueueEmptyException when queue is empty
     * @throws IsBusyException when another operation is in progress
     */
    @Throws(IsBusyException::class, QueueEmptyException::class)
    override fun get(): QueueItem {
        // Once an item is out, every further get() fails until commit() or discard() is called
        // with it.
        if (busy) throw IsBusyException()
        val file = getNextFile()

        if (file != null) {
            val fileName = file.name

            // Yields UNKNOWN_OFFSET when the name has no numeric prefix, and the item is still
            // returned.
            val offset = getOffsetFromFileName(fileName)

            // Read file with size limit
            var bytes = if (file.length() > 0) try {
                // A file over 10 MiB throws here and is treated like a read failure: backup first,
                // then deletion.
                readBytesCapped(file, MAX_QUEUE_ITEM_BYTES)
            } catch (e: Exception) {
                // File read failed - try backup, then delete unreadable file
                val backupFile = File(backupDir, file.name)
                var recoveredBytes: ByteArray? = null
                if (backupFile.exists() && backupFile.length() > 0) {
                    // The backup is held to the same size cap, and any failure counts as "no
                    // backup".
                    recoveredBytes = runCatching { readBytesCapped(backupFile, MAX_QUEUE_ITEM_BYTES) }.getOrNull()
                }
                if (recoveredBytes != null && recoveredBytes.isNotEmpty()) {
                    QueueLogger.logError(
                        "read_failed_recovered",
                        "Queue file read failed, recovered from backup",
                        data = mapOf(
                            "realm" to id,
                            "offset" to offset,
                            "filename" to file.name,
                            "error" to (e.message ?: e.javaClass.simpleName)
                        )
                    )
                    recoveredBytes
                } else {
                    QueueLogger.logError(
                        "read_failed",
                        "Queue file read failed - deleting file",
                        data = mapOf(
                            "realm" to id,
                            "offset" to offset,
                            "filename" to file.name,
                            "error" to (e.message ?: e.javaClass.simpleName),
                            "size" to file.length().toString()
                        )
                    )
                    // Deleting the unreadable entry lets the next get() move on instead of failing
                    // on the same file forever.
                    if (!file.delete()) {
                        Log.w(TAG, "[SYNC] Couldn't delete unreadable file '$id/${file.name}'")
                    }
                    // Reported as empty even if more files remain; the caller simply retries.
                    throw QueueEmptyException()
                }
            } else {
                // File is actually empty - check if we have a backup
                val backupFile = File(backupDir, file.name)
                // A zero-length main file next to a non-empty backup means the main write was
                // lost, so the backup content is served under the main file name.
                if (backupFile.exists() && backupFile.length() > 0) {
                    val backupContent = readBytesCapped(backupFile, MAX_QUEUE_ITEM_BYTES)
                    if (backupContent.isNotEmpty()) {
                        Log.d(TAG, "[SYNC] Empty queue file recovered from backup: '$id/${file.name}', offset: $offset")
                        // Recovered from backup, continue with processing
                        busy = true
                        // The returned id is the main file name, so commit() removes the empty
                        // main file and leaves the backup in place.
                        return QueueItem(file.name, backupContent, offset)
                    }
                }
                QueueLogger.logError(
                    "empty_file",
                    "Empty file payload detected - backup missing or empty, deleting file",
                    data = mapOf(
                        "realm" to id,
                        "offset" to offset,
                        "filename" to file.name
                    )
                )
                if (!file.delete()) {
                    Log.w(TAG, "[SYNC] Couldn't delete empty file '$id/${file.name}'")
                }
                throw QueueEmptyException()
            }

            if (bytes.isEmpty()) {
                // Guards against the file shrinking to zero between the length check and the read.
                throw QueueEmptyException()
            }

            // Track that we've fetched an item and should not try to fetch another one
            busy = true

            return QueueItem(file.name, bytes, offset)
        } else {
            throw QueueEmptyException()
        }
    }

    /** Read file bytes with a size cap to prevent OOM on corrupt/huge files. */
    private fun readBytesCapped(file: File, maxBytes: Long): ByteArray {
        val len = file.length()
        // Zero or negative length yields an empty array, which callers treat as empty.
        if (len <= 0) return ByteArray(0)
        if (len > maxBytes) {
            throw IllegalStateException("Queue file too large: $len > $maxBytes (${file.absolutePath})")
        }
        // Reads the whole file at once; the cap above bounds the allocation.
        return file.readBytes()
    }

    /**
     * Commits (deletes) an item from the queue after successful processing.
     * @param itemId The ID of the item to commit (file name)
     */
    @Synchronized
    override fun commit(itemId: String) {
        val fileToDelete = File(dir, itemId)
        if (!fileToDelete.delete()) {
            // busy is cleared even when the delete fails, so a file that is never deleted will be
            // returned again by the next get().
            Log.w(TAG, "[SYNC] Couldn't delete file '$id/$itemId")
        }
        busy = false
    }

    /**
     * Discards an item from the queue without processing (releases busy state only).
     * Does not delete the file - use commit for that.
     * 
     * @param itemId The ID of the item to discard
     */
    @Synchronized
    override fun discard(itemId: String) {
        // Only reset busy flag, don't delete the file
        busy = false
    }

    /**
     * Finds the next file to process from the queue directory.
     * Files are processed in sorted order (oldest first based on filename).
     *
     * @return File to process, or null if queue is empty
     */
    private fun getNextFile(): File? {
        // listFiles() returns null on IO error or a missing directory; both are treated as an
        // empty queue.
        val filesLeft = dir.listFiles() ?: return null

        // The offset is zero-padded to 20 digits, so sorting by name (for example 00..0042_ before
        // 00..0100_) gives offset order.
        filesLeft.sort()

        if (filesLeft.isNotEmpty()) {
            return File(dir, filesLeft[0].name)
        }
        return null
    }

    /**
     * Generates the next unique file name using offset and timestamp.
     * Format: [offset]_[timestamp][sequence] to ensure uniqueness and ordering.
     *
     * @return Unique file name for the next enqueued item
     */
    @Synchronized 
    private fun getNextFileName(): String {
        // Date equality is millisecond-precise, so several puts in one millisecond get sequence 0,
        // 1, 2, ...
        val now = Date()
        // Reset sequence if we're in a new millisecond
        if (now.compareTo(lastStoreDate) == 0) {
            // Same millisecond - increment sequence
            this.sequence++
        } else {
            // New time - reset sequence
            this.sequence = 0
        }
        lastStoreDate = now
        
        // For example, offset 42, time 1700000000000 and sequence 3 gives a 20-digit 42, "_", a
        // 20-digit time and "00003". The offset alone keeps names unique only while the stored
        // offset advances on every put.
        val fileName = String.format(FILE_NAME_FORMAT_STRING, loadLatestOffset() + 1, now.time, this.sequence)
        Log.d(TAG, "[SYNC] File Queue '$id' next file name: '$fileName'")
        return fileName
    }

    /**
     * Extracts the offset from a file name.
     * File names follow the format: [offset]_[timestamp][sequence]
     *
     * @param fileName The file name to parse
     * @return The offset value, or UNKNOWN_OFFSET (-1) if parsing fails
     */
    private fun getOffsetFromFileName(fileName: String): Long {
        // Only the part before the first "_" is used; a name with no "_" is parsed whole.
        val names = fileName.split("_")
        val offset : Long = try {
            names[0].toLong()
        } catch (e: NumberFormatException) {
            UNKNOWN_OFFSET
        }
        return offset
    }

    /**
     * Loads the latest offset from SharedPreferences.
     *
     * @return The latest offset value
     */
    private fun loadLatestOffset(): Long {
        val sp = context.getSharedPreferences(getSharedPrefsName(), Context.MODE_PRIVATE)
        // UNKNOWN_OFFSET (-1) when nothing is stored yet, so the first item gets offset 0.
        return sp.getLong(KEY_LATEST_OFFSET, UNKNOWN_OFFSET)
    }

    /**
     * Stores the latest offset to SharedPreferences.
     * Called after each successful enqueue operation.
     *
     * @param offset The offset value to store
     */
    private fun storeLatestOffset(offset: Long) {
        val sp = context.getSharedPreferences(getSharedPrefsName(), Context.MODE_PRIVATE)
        with (sp.edit()) {
            putLong(KEY_LATEST_OFFSET, offset)
            // apply() writes asynchronously, so a crash right after put() can lose the stored
            // offset; the next put would then reuse an offset that already has files.
            apply()
        }
    }

    /** Name of the SharedPreferences file holding this queue's offset. */
    private fun getSharedPrefsName(): String {
        // The prefix already ends in "_", so realm "x" gives ".sync_queue_sp_.x".
        return "$FILE_QUEUE_SHARED_PREFS_NAME_PREFIX.$id"
    }

    /**
     * Removes old backup files when the count exceeds the maximum.
     * Deletes oldest files by filename (which contains offset/timestamp).
     */
    private fun cleanupOldBackupFiles() {
        val backupFiles = backupDir.listFiles() ?: return
        // For example, 10100 backups minus 10000 allowed means 100 to delete.
        val filesToDeleteCount = backupFiles.size - MAX_BACKUP_FILES

        if (filesToDeleteCount <= 0) return

        Log.d(TAG, "[SYNC] Backup cleanup: ${backupFiles.size} files exceed limit of $MAX_BACKUP_FILES")

        // Sort by filename (oldest first since filenames contain offset/timestamp)
        val sortedFiles = if (backupFiles.size > 1) backupFiles.sortedBy { it.name } else backupFiles.toList()
        var deleted = 0

        // Delete the oldest files
        for (i in 0 until filesToDeleteCount) {
            // The 20-digit zero-padded offset prefix makes name order match offset order, so the
            // lowest offsets are removed first.
            if (sortedFiles[i].delete()) deleted++
        }

        Log.d(TAG, "[SYNC] Backup cleanup: deleted $deleted/$filesToDeleteCount old files")
    }

    companion object {
        // Maximum bytes per queue file — prevents OOM on corrupt/huge files
        const val MAX_QUEUE_ITEM_BYTES = 10L * 1024 * 1024

        /**
         * Returns the last outbound offset for the given realm.
         *
         * Checks in order:
         * 1. Backup queue directory files — highest offset found in the file names
         * 2. SharedPrefs latest_offset — fallback when no offset can be taken from the backup queue
         *
         * @param context Android context for file operations
         * @param realmStrId Realm identifier
         * @return Last outbound offset, or 0 if no offset recorded yet
         */
        fun getLastOutboundOffsetOrZero(context: Context, realmStrId: String): Long {
            // Only finds queues created with the id "sync.<realm>".
            val syncId = "sync.$realmStrId"

            // 1. Check backup queue directory — highest offset file is authoritative
            val backupDir = File(context.getDir(FILE_BACKUP_QUEUE_DIRNAME, Context.MODE_PRIVATE), syncId)
            val backupFiles = backupDir.list()
            if (backupFiles != null && backupFiles.isNotEmpty()) {
                var maxOffset = UNKNOWN_OFFSET
                for (fileName in backupFiles) {
                    val offset = parseOffsetFromFileName(fileName)
                    // Names without a numeric prefix are skipped, so stray files cannot lower or
                    // invent the maximum.
                    if (offset != UNKNOWN_OFFSET && offset > maxOffset) {
                        maxOffset = offset
                    }
                }
                // Still -1 here means no backup name parsed, so it falls through to
                // SharedPreferences.
                if (maxOffset >= 0) {
                    Log.d(TAG, "[SYNC] Last outbound offset from backup queue '$syncId': $maxOffset")
                    return maxOffset
                }
            }

            // 2. Fallback: SharedPrefs (used when backup queue is empty/wiped)
            val sp = context.getSharedPreferences("$FILE_QUEUE_SHARED_PREFS_NAME_PREFIX.$syncId", Context.MODE_PRIVATE)
            val prefsOffset = sp.getLong(KEY_LATEST_OFFSET, UNKNOWN_OFFSET)

            // Both "never stored" (-1) and a stored 0 come back as 0, so callers cannot tell them
            // apart.
            val offset = if (prefsOffset < 0) 0L else prefsOffset
            if (offset > 0) {
                Log.d(TAG, "[SYNC] Last outbound offset from SharedPrefs fallback '$syncId': $offset")
            }
            return offset
        }

        /**
         * Parses the offset from a queue file name.
         * File names follow format: [offset]_[timestamp][sequence]
         */
        private fun parseOffsetFromFileName(fileName: String): Long {
            val names = fileName.split("_")
            return try {
                names[0].toLong()
            } catch (e: NumberFormatException) {
                UNKNOWN_OFFSET
            }
        }
        
        /**
         * Directory name for main queue storage
         */
        const val FILE_QUEUE_DIRNAME = ".sync_queue_v2"
        
        /**
         * Directory name for backup queue storage
         */
        const val FILE_BACKUP_QUEUE_DIRNAME = ".sync_backup_queue"
        
        /**
         * Prefix for SharedPreferences used to track offsets
         */
        const val FILE_QUEUE_SHARED_PREFS_NAME_PREFIX = ".sync_queue_sp_"

        /**
         * Log tag for debugging
         */
        const val TAG = "FileQueueV2"

        /**
         * Key for storing latest offset in SharedPreferences
         */
        const val KEY_LATEST_OFFSET = "latest_offset"
        
        /**
         * Maximum number of backup files to keep
         */
        const val MAX_BACKUP_FILES = 10000
        
        /**
         * Run cleanup check every N enqueues
         */
        const val CLEANUP_INTERVAL = 100L

        /**
         * Format string for file names: offset + separator + timestamp + sequence
         */
        const val FILE_NAME_FORMAT_STRING = "%020d_%020d%05d"
        
        /**
         * Special value indicating unknown offset
         */
        const val UNKNOWN_OFFSET: Long = -1
    }
}
