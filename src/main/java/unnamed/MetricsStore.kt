/*
 * Keeps byte counts per key in a map guarded by the instance lock and turns them into timestamped
 * file lines on flush. Reads merge those lines with the unflushed counts when asked to. Each
 * instance owns one file under the app's files directory. add never touches the disk, so counts
 * added since the last flush are lost if the process ends first.
 */
package unnamed

import android.content.Context
import android.util.Log
import java.io.File
import java.io.IOException
import java.util.Date

/**
 * Byte counters of one direction of the data-usage metrics. Counts are kept in memory per key
 * (realm) and appended to a file as "<epoch millis>;<key>;<bytes>" lines when flushed, so totals
 * can later be read for a date range.
 */
internal class MetricsStore(private val fileName: String) {

    companion object {
        private const val TAG = "MetricsStore"
        const val DIR_NAME = "data_usage_metrics"
        private const val SEPARATOR = ";"

        // A key whose pending count reaches this many bytes is flushed right away.
        const val AUTO_FLUSH_BYTES = 1024L * 1024L
    }

    private val pending: MutableMap<String, Long> = mutableMapOf()

    private fun file(context: Context): File {
        val dir = File(context.filesDir, DIR_NAME)
        // The directory is created on demand, so the first flush or read also works on a fresh
        // install.
        if (!dir.exists()) dir.mkdirs()
        return File(dir, fileName)
    }

    /** Returns the pending count of the key after adding the bytes. */
    @Synchronized
    fun add(key: String, bytes: Long): Long {
        // Zero or negative counts are ignored but still return the current pending total, so the
        // caller's threshold check still applies.
        if (bytes <= 0L) return pending[key] ?: 0L
        val total = (pending[key] ?: 0L) + bytes
        pending[key] = total
        return total
    }

    @Synchronized
    fun flush(context: Context, key: String) {
        // The count is removed before writing, so it cannot be written twice. If the write fails,
        // it is merged back below.
        val bytes = pending.remove(key) ?: return
        if (bytes <= 0L) return
        try {
            file(context).appendText("${System.currentTimeMillis()}$SEPARATOR$key$SEPARATOR$bytes\n")
        } catch (e: IOException) {
            // Keep the count for the next flush
            pending[key] = (pending[key] ?: 0L) + bytes
            Log.e(TAG, "Couldn't write metrics to $fileName: $e")
        }
    }

    @Synchronized
    fun flushAll(context: Context) {
        // The keys are copied first because flush removes entries from the map. The lock is
        // reentrant, so the nested synchronized flush calls do not block.
        pending.keys.toList().forEach { flush(context, it) }
    }

    /**
     * Totals per key of the lines written within [from, to]; a null bound is open. With
     * includePending the counts not yet flushed are added when the current time is in the range.
     */
    @Synchronized
    fun totalsByKeyBetweenDates(context: Context, from: Date?, to: Date?, includePending: Boolean): Map<String, Long> {
        // The linked map keeps keys in first-seen order: keys from the file come before keys that
        // are only pending.
        val totals = linkedMapOf<String, Long>()
        val file = file(context)
        if (file.exists()) {
            try {
                file.forEachLine { line ->
                    val parts = line.split(SEPARATOR)
                    // Malformed lines are skipped, so one bad line does not fail the whole read.
                    if (parts.size != 3) return@forEachLine
                    val time = parts[0].toLongOrNull() ?: return@forEachLine
                    val bytes = parts[2].toLongOrNull() ?: return@forEachLine
                    // The range is inclusive at both ends and uses the flush time stamped on the
                    // line, not the time the bytes arrived.
                    if (isInRange(time, from, to)) {
                        totals[parts[1]] = (totals[parts[1]] ?: 0L) + bytes
                    }
                }
            } catch (e: IOException) {
                Log.e(TAG, "Couldn't read metrics from $fileName: $e")
            }
        }
        // Pending counts are treated as belonging to now. For example, with to set in the past
        // they are left out even when includePending is true.
        if (includePending && isInRange(System.currentTimeMillis(), from, to)) {
            for ((key, bytes) in pending) {
                totals[key] = (totals[key] ?: 0L) + bytes
            }
        }
        return totals
    }

    /**
     * This method is not synchronized itself. The single locked read it makes keeps the sum
     * consistent.
     */
    fun grandTotalBetweenDates(context: Context, from: Date?, to: Date?, includePending: Boolean): Long =
        totalsByKeyBetweenDates(context, from, to, includePending).values.sum()

    @Synchronized
    fun truncate(context: Context) {
        pending.clear()
        try {
            // Writing an empty string also creates the file if it is missing. pending is already
            // cleared even if this write fails.
            file(context).writeText("")
        } catch (e: IOException) {
            Log.e(TAG, "Couldn't truncate $fileName: $e")
        }
    }

    private fun isInRange(time: Long, from: Date?, to: Date?): Boolean =
        (from == null || time >= from.time) && (to == null || time <= to.time)
}
