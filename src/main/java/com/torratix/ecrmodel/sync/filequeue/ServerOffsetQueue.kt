package com.torratix.ecrmodel.sync.filequeue

import android.content.Context
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Date

/**
 * A queue of commit offsets, with items actually residing on disk instead of memory.
 * Each item is a file in the queue directory, named after its commit offset, the time
 * it was stored and a sequence number.
 * @param ctx the context in which this queue resides
 * @param id an arbitrary identifier for this queue
 */
class ServerOffsetQueue(ctx: Context, val id : String) : OffsetQueue  {

    companion object {
        const val TAG = "ServerOffsetQueue"

        /**
         * Offset and timestamp are zero-padded to 20 digits so lexical order of names equals
         * numeric order; e.g. offset 42 gives "00000000000000000042_" followed by the millis and a
         * 5-digit sequence.
         */
        const val FILE_NAME_FORMAT_STRING = "%020d_%020d%05d"
        const val FILE_NAME_OFFSET_FORMAT_STRING = "%020d_"
        const val FILE_OFFSET_QUEUE_DIRNAME = ".server_offset_queue"

        /**
         * Returned when a file name's first "_" segment is not a number; such files are skipped by
         * offset-based deletion and retention.
         */
        const val UNKNOWN_OFFSET = -1L

        // Number of records to maintain in each queue realm. If this number of records
        // is reached, then oldest records will be removed from the queue until it
        // returns below this number.
        const val MAX_RECORDS_PER_REALM = 5000
    }

    class QueueEmptyException: Exception()

    private val dir = File(ctx.getDir(FILE_OFFSET_QUEUE_DIRNAME, Context.MODE_PRIVATE), id)

    init {
        // no directory is created here for the audit log queues
        if (!dir.exists() && id != "auditlog" && id != "8") {
            dir.mkdirs()
        }
    }

    @Synchronized
    override fun count() : Int = dir.list()?.size?:0

    @Synchronized
    override fun isEmpty(): Boolean = dir.list()?.isNotEmpty() != true


    @Synchronized
    @Throws(IOException::class)
    override fun put(payload: String, commitOffset: Long) {

        // even in case of replacing the existing record, we need to delete the existing one, in order
        // to give it the most recent timestamp in the filename (timestamps are part of the filenames)
        deleteExistingForOffset(commitOffset)
        // Runs after the old file for this offset is deleted, so each offset has at most one file,
        // with a fresh timestamp.
        commit(payload, commitOffset)

        // maintain the last "MAX_RECORDS" amount of records in out queue, to not allow it to grow indefinitely
        retainLastRecords()
    }

    @Synchronized
    @Throws(IOException::class)
    override fun commit(payload: String, commitOffset: Long) {
        // save the message payload in the file
        val file = File(dir, generateFileName(commitOffset))

        FileOutputStream(file).use {
            it.write(payload.toByteArray())
        }

        Log.d(TAG, "[SERVER_OFFSET_QUEUE] '$id' commit filename: ${file.name}")
    }

    @Synchronized
    override fun poll() {

        // pop the first element of the queue
        val files = dir.list()?: return
        if (files.isEmpty()) {
            return
        }

        // Names start with the padded offset, so the first sorted name is the lowest offset.
        files.sort()
        val fileToDelete = File(dir, files[0])
        Log.d(TAG, "[SERVER_OFFSET_QUEUE] '$id' poll: ${fileToDelete.name}")

        // delete file
        discard(fileToDelete.name)
    }

    @Synchronized
    fun getLastOffset() : Long {
        val files = dir.list()
        // An empty or missing queue reports 0, not UNKNOWN_OFFSET; a non-numeric highest name
        // still yields UNKNOWN_OFFSET.
        return if (files == null || files.isEmpty()) {
            0L
        }
        else {
            files.sortDescending()
            getOffsetFromFileName(files[0])
        }
    }

    @Synchronized
    override fun discard(itemId: String) {
        if (!File(dir, itemId).delete()) {
            Log.w(TAG, "[SERVER_OFFSET_QUEUE] couldn't delete file '$id/$itemId'")
        }
    }

    @Synchronized
    @Throws(QueueEmptyException::class)
    override fun get(commitOffset: Long) : QueueItem {
        // Missing offset is signalled by exception rather than null.
        val file = getOffsetFile(commitOffset) ?: throw QueueEmptyException()
        return QueueItem(file.name, file.readBytes(), commitOffset)
    }

    @Synchronized
    override fun deleteByOffset(lastProcessedOffset: Long) {
        val files = dir.listFiles() ?: return

        // we have to create a comparable map of files,
        // because we can not pass a map to sortedBy
        val filesTreeMap = files
            .filter { it.isFile }
            .mapNotNull { f ->
            val offsetFromFileName = getOffsetFromFileName(f.name)
                // Deletes every file whose offset is at or below the given one; unparsable names
                // are kept.
                if (offsetFromFileName != UNKNOWN_OFFSET && offsetFromFileName <= lastProcessedOffset) f to offsetFromFileName else null
            }

        if (filesTreeMap.isEmpty()) {
            return
        }

        val deleteList = filesTreeMap.sortedBy { it.second }

        // delete the files
        for ((f, _) in deleteList) {
            if (!f.delete()) {
                Log.w(TAG, "[SERVER_OFFSET_QUEUE] '$id' failed to delete file '${f.name}'")
            }
        }
    }

    @Synchronized
    private fun generateFileName(commitOffset: Long) : String {
        val currentDate = Date()
        // Two stores within the same millisecond get increasing sequence numbers so names stay
        // unique and ordered; a new millisecond resets the sequence to 0.
        if (currentDate.compareTo(lastStoreDate) == 0) {
            sequence++
        } else {
            sequence = 0
        }
        lastStoreDate = currentDate

        return String.format(FILE_NAME_FORMAT_STRING, commitOffset, currentDate.time, sequence)
    }

    private fun getOffsetFile(offset: Long): File? {
        val files = dir.list() ?: return null
        // The trailing "_" stops offset 1 matching offset 10, since the padded offset is followed
        // by the separator.
        val searchTag = String.format(FILE_NAME_OFFSET_FORMAT_STRING, offset)

        for (f in files) {
            if (f.contains(searchTag)) {
                val fileToReturn = File(dir, f)
                if (fileToReturn.isFile) {
                    return fileToReturn
                }
            }
        }
        return null
    }

    private fun getOffsetFromFileName(fileName: String) : Long {
        var fileOffset = UNKNOWN_OFFSET
        val split = fileName.split("_")
        try {
            fileOffset = split[0].toLong()
        } catch (ex: NumberFormatException) {
        }
        return fileOffset
    }

    private fun retainLastRecords() {
        val files = dir.listFiles() ?: return
        if (files.size <= MAX_RECORDS_PER_REALM) {
            return
        }

        // Counted over all directory entries, while only parsable files are candidates, so fewer
        // may be removed than this count.
        val cntRecordsToRemove = files.size - MAX_RECORDS_PER_REALM

        // we have to create a comparable map of files,
        // because we can not pass a map to sortedBy
        val filesTreeMap = files
            .filter { it.isFile }
            .mapNotNull { f ->
                val offsetFromFileName = getOffsetFromFileName(f.name)
                if (offsetFromFileName != UNKNOWN_OFFSET) f to offsetFromFileName else null
            }

        // Removes the lowest offsets first, e.g. 5003 files drops the three smallest offsets.
        val deleteList = filesTreeMap.sortedBy { it.second }.take(cntRecordsToRemove)
        for ((f, _) in deleteList) {
            if (!f.delete()) {
                Log.w(TAG, "[SERVER_OFFSET_QUEUE] '$id' failed to delete '${f.name}' during retention")
            }
        }
    }

    private fun deleteExistingForOffset(commitOffset: Long) {
        val files = dir.list() ?: return
        val searchTag = String.format(FILE_NAME_OFFSET_FORMAT_STRING, commitOffset)
        for (f in files) {
            if (f.contains(searchTag)) {
                // Delete failures are ignored here; a leftover file would leave two files for one
                // offset.
                File(dir, f).delete()
            }
        }
        return
    }

    private var lastStoreDate = Date()
    private var sequence = 0

}
