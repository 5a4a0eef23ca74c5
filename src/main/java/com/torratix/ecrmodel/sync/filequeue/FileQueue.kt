package com.torratix.ecrmodel.sync.filequeue

import android.content.Context
import android.util.Log
import com.torratix.ecrmodel.storage.MongoDBTransaction
import java.io.File
import java.io.IOException
import java.util.Date

/**
 * File queue
 */
class FileQueue(private val context: Context, val id: String) : Queue {
    companion object {
        const val TAG = "FileQueue"
        const val FILE_QUEUE_DIRNAME = ".sync_queue"
        const val FILE_QUEUE_SHARED_PREFS_NAME_PREFIX = ".sync_queue_sp_"
        const val KEY_LATEST_OFFSET = "latest_offset"
        const val UNKNOWN_OFFSET: Long = -1
        /**
         * The 20-digit zero-padded milliseconds and 5-digit sequence make name order match time
         * order, so sorting names gives FIFO order. The offset follows the only underscore.
         */
        const val FILE_NAME_FORMAT_STRING = "%020d%05d_%d"
    }

    class Item(val id: String, val payload: String, val offset: Long)

    abstract class FileQueueException : Exception()
    class QueueEmptyException() : FileQueueException()
    class IsBusyException() : FileQueueException()

    private var busy = false

    private val dir = File(context.getDir(FILE_QUEUE_DIRNAME, Context.MODE_PRIVATE), id)

    var lastStoreDate = Date()
    var sequence = 0 // This is used to guarantee that for the same date the order of entrance is preserved
    /**
     * Starts at UNKNOWN_OFFSET (-1) when nothing is stored, so the first item written gets offset
     * 0.
     */
    var latestOffset = loadLatestOffset()

    init {
        if (!dir.exists()) {
            dir.mkdirs()
        }
    }

    @Synchronized
    @Throws(IOException::class)
    override fun put(payload: String, identifyingInfo: String) {
        // The name is built from latestOffset + 1 before the increment below, so the offset in the
        // name equals the value stored after the write.
        val file = File(dir, getNextFileName())
        file.writeBytes(payload.toByteArray())

        latestOffset++
        storeLatestOffset(latestOffset)

        Log.d(TAG, "[SYNC] Transaction '" + MongoDBTransaction.fromJson(payload)?.id?.toHexString() + "' enqueued to file '" + file.name + "'")
    }

    /**
     * Throw an exception if the queue is busy or if it's empty.
     */
    @Synchronized
    override fun get(): QueueItem {
        if (busy) throw IsBusyException()
        val nextFile = getNextFile()
        if (nextFile == null) throw QueueEmptyException()
        val result = nextFile.readBytes()

        val offset = getOffsetFromFileName(nextFile.name)

        // Set only after the read succeeds. Until commit or discard clears it, get() keeps
        // throwing IsBusyException.
        busy = true

        return QueueItem(nextFile.name, result, offset)
    }

    /**
     * Call this after a successfully processed item
     */
    @Synchronized
    override fun commit(itemId: String) {
        // busy is cleared even if the delete fails. The next get() then returns the same file
        // again.
        if (!File(dir, itemId).delete()) {
            Log.w(TAG, "[SYNC] Couldn't delete file '" + id + "/" + itemId)
        }
        busy = false
    }

    /**
     * Call this after an unsuccessfully processed item
     */
    @Synchronized
    override fun discard(itemId: String) {
        // The file is kept, so the next get() returns this same item.
        busy = false
    }

    /**
     * Get the oldest added string from file queue.
     * After getting, removes it from queue.
     * Return null if the queue is empty.
     */
    @Deprecated(message = "Use get() instead")
    @Synchronized fun pop(): String? {
        val nextFile = getNextFile()
        Log.d(TAG, "[SYNC] Pop filename '" + nextFile?.name)
        if (nextFile == null) return null

        val result = String(nextFile.readBytes())
        nextFile.delete()

        return result
    }

    /**
     * Get the oldest added string from file queue.
     * Unlike `pop`, doesn't remove it from queue.
     * Returns null if the queue is empty.
     */
    @Deprecated(message = "Use get() instead")
    @Synchronized fun peek(): String? {
        val nextFile = getNextFile()
        Log.d(TAG, "[SYNC] Peek filename '" + nextFile?.name)
        if (nextFile == null) return null

        return String(nextFile.readBytes())
    }

    /**
     * Returns the queue element whose file name sorts first, i.e. the oldest one
     */
    private fun getNextFile(): File? {

        var nextFile:File? = null

        var files = dir.listFiles()

        if (files == null) return null

        // File ordering compares path strings, so the zero-padded prefix puts the oldest item
        // first.
        files.sort()

        if (files.isNotEmpty()) nextFile = File(dir, files[0].name)

        return nextFile
    }

    /**
     * Returns a file name made of the current time in milliseconds, the sequence
     * number within that millisecond and the next offset.
     * This is used to guarantee that file names are unique and sorted by date
     */
    @Synchronized
    private fun getNextFileName(): String {
        val date = Date()
        // Dates are compared to the millisecond. Puts within the same millisecond share a
        // timestamp and are ordered by sequence. More than 99999 in one millisecond would widen
        // the field and break name ordering.
        if (date.compareTo(lastStoreDate) == 0) {
            sequence++
        } else {
            sequence = 0
        }
        lastStoreDate = date

        // Example: 0000000155490892059900000_4
        val fileName = FILE_NAME_FORMAT_STRING.format(date.time, sequence, latestOffset + 1)

        Log.d(TAG, "[SYNC] File Queue '" + id + "' next file name: '" + fileName + "'")

        return fileName
    }

    /**
     * Return the offset extracted from the filename or UNKNOWN_OFFSET on error
     */
    private fun getOffsetFromFileName(fileName: String): Long {

        val offset: Long

        // Names from getNextFileName have exactly one underscore. Any other shape gives
        // UNKNOWN_OFFSET.
        val fileNameParts = fileName.split("_")

        if (fileNameParts.size != 2) {
            // Error, Unknown Offset
            Log.w(TAG, "Cannot read offset from file name '" + fileName + "'")
            offset = UNKNOWN_OFFSET
        } else {
            offset = try {
                fileNameParts[1].toLong()
            } catch (nfe: NumberFormatException) {
                // Error, Unknown Offset
                UNKNOWN_OFFSET
            }
        }

        return offset
    }

    private fun loadLatestOffset(): Long {
        val prefs = context.getSharedPreferences(sharedPrefsName, Context.MODE_PRIVATE)
        return prefs.getLong(KEY_LATEST_OFFSET, UNKNOWN_OFFSET)
    }

    private fun storeLatestOffset(offset: Long) {
        val prefs = context.getSharedPreferences(sharedPrefsName, Context.MODE_PRIVATE)
        val editor = prefs.edit()
        editor.putLong(KEY_LATEST_OFFSET, offset)
        // apply() writes asynchronously, so a crash right after put can leave the stored offset
        // behind the file names on disk.
        editor.apply()
    }

    private val sharedPrefsName: String
        get() = FILE_QUEUE_SHARED_PREFS_NAME_PREFIX + "." + id
}
