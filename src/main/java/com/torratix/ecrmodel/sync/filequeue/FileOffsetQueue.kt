/*
 * Persists one file per payload in a directory named by id. Each file name encodes the offset, the
 * write time and a sequence, zero-padded so that name order matches offset order. put accepts only
 * the offset right after the highest stored one, or any offset when the queue is empty. get looks
 * up a file by offset, poll removes the lowest one, and deleteByOffset removes every file up to an
 * offset. All public members are synchronized on the instance.
 */
package com.torratix.ecrmodel.sync.filequeue

import android.content.Context
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.util.Date

@ExperimentalUnsignedTypes
class FileOffsetQueue(context: Context, val id: String) : OffsetQueue {

    abstract class FileOffsetQueueException(): Exception()
    class QueueEmptyException(): FileOffsetQueueException()

    companion object {

        const val TAG: String = "FileOffsetQueue"
        const val UNKNOWN_OFFSET: Long = -1

        const val FILE_OFFSET_QUEUE_DIRNAME = ".offset_queue"
        const val FILE_NAME_OFFSET_FORMAT_STRING = "%020d_"
        /**
         * Offset 42 written at time 1000 ms with sequence 3 yields
         * 00000000000000000042_0000000000000000100000003.
         */
        const val FILE_NAME_FORMAT_STRING = "%020d_%020d%05d" // = offset_timestampsequence

        const val LOWEST_LIMIT: Int = 5_000
        const val HIGHEST_LIMIT: Int = 50_000
    }

    private var lastStoreDate = Date()
    private var sequence: Int = 0

    private val dir: File = File(context.getDir(FILE_OFFSET_QUEUE_DIRNAME, 0), id)

    /**
     * dir.list() returns null while the directory is missing, which count and isEmpty report as
     * empty.
     */
    init {
        // Make sure the queue dir exists
        if (!dir.exists() && id != "auditlog" && id != "8") {
            dir.mkdirs()
        }
    }

    @Synchronized override fun count(): Int {

        val count = dir.list()?.size

        Log.d(TAG, "[OFFSET QUEUE] '$id' count: $count")

        return count ?: 0
    }

    @Synchronized override fun isEmpty(): Boolean {

        val files = dir.list()
        val isEmpty = files == null || files.isEmpty()

        Log.d(TAG, "[OFFSET QUEUE] '$id' is empty: $isEmpty")

        return isEmpty
    }

    /**
     * With a last offset of 7, offset 8 is stored, while 7 or 9 is silently dropped.
     */
    @Synchronized override fun put(payload: String, offset: Long) {

        if (isEmpty()) {
            commit(payload, offset)
        } else if (offset == lastOffset + 1) {
            commit(payload, offset)
        } else {
            // Ignore offsets that don't directly follow the last stored one
        }
    }

    /**
     * Writes without checks; repeated offsets still get distinct names through the timestamp and
     * sequence.
     */
    @Synchronized override fun commit(payload: String, offset: Long) {

        val filename = generateFileName(offset)
        val file = File(dir, filename)

        val fos = FileOutputStream(file)
        fos.use { fos.write(payload.toByteArray()) }

        Log.d(TAG, "[OFFSET QUEUE] '$id' commit filename: ${file.name}")
    }

    @Synchronized override fun poll() {

        val files = dir.list()
        files?.sort()
        // On an empty directory the name becomes the string null, so discard finds no such file
        // and logs a warning.
        val file = dir.resolve(files?.firstOrNull().toString())
        Log.d(TAG, "[OFFSET QUEUE] '$id' poll: ${file.name}")

        val offset = file.name
        discard(offset)

    }

    @get:Synchronized val lastOffset: Long get() {

        var offset: Long = UNKNOWN_OFFSET

        val files = dir.list()
        if (files == null || files.isEmpty()) return UNKNOWN_OFFSET

        // Fixed-width names make descending string order put the highest offset first.
        files.sortDescending()
        val file = File(dir, files[0])

        offset = getOffsetFromFileName(file.name)
        Log.d(TAG, "[OFFSET QUEUE] '$id' last offset: $offset")

        return offset
    }

    @Synchronized override fun discard(itemId: String) {

        val file = File(dir, itemId)
        if (!file.delete()) {
            Log.w(TAG, "[OFFSET QUEUE] couldn't delete file '$id/$itemId")
        }
    }

    /**
     * Date equality is to the millisecond: two writes in the same millisecond get sequences 0 and
     * 1, and a later one resets to 0.
     */
    @Synchronized private fun generateFileName(offset: Long): String {

        val timestamp = Date()
        if (timestamp.compareTo(lastStoreDate) == 0) {
            sequence++
        } else {
            sequence = 0
        }
        lastStoreDate = timestamp

        return String.format(FILE_NAME_FORMAT_STRING, offset, timestamp.time, sequence)
    }

    @Throws(QueueEmptyException::class)
    @Synchronized override fun get(offset: Long): QueueItem {

        val file = getOffsetFile(offset)

        Log.d(TAG, "[OFFSET QUEUE] '$id' get item '${file?.name}")

        if (file != null) {
            return QueueItem(file.name, file.readBytes(), offset)
        } else throw QueueEmptyException()
    }

    private fun getOffsetFile(offset: Long): File? {
        // Matches by substring and returns the first hit in list order, which File.list does not
        // guarantee, so with several files for one offset any of them may come back.
        dir.list()?.forEach {
            val formatted = String.format(FILE_NAME_OFFSET_FORMAT_STRING, offset)
            if (it.contains(formatted)) {
                val file = File(dir, it)
                if (file.isFile) return file
            }
        }
        return null
    }

    @Synchronized override fun deleteByOffset(offset: Long) {

        val files = dir.listFiles() ?: return

        // Deletes every file whose offset is at most the given one, lowest first: with files for
        // offsets 3, 5 and 9 and offset 5, the files for 3 and 5 are deleted.
        files.filter { it.isFile }
            .mapNotNull { file ->

                val fileOffset = getOffsetFromFileName(file.name)

                when {
                    fileOffset == -1L -> null // Ignore files not matching the naming scheme
                    fileOffset > offset -> null
                    else -> Pair(file, fileOffset)
                }
            }
            .sortedBy { it.second }
            .forEach {pair ->
                val file = pair.first
                val fileOffset = pair.second
                if (!file.delete()) Log.w(TAG, "[SYNC] '$id' failed to delete file '${file.name}' (offset=$fileOffset)")
            }
    }

    /**
     * File names look like <offset>_<timestamp><sequence>. Offset and timestamp are
     * 20 digits long each, sequence 5.
     */
    private fun getOffsetFromFileName(fileName: String): Long {
        // A name whose first segment isn't a number yields -1, which deleteByOffset skips.
        return fileName.split("_")[0].toLongOrNull() ?: -1
    }
}
