/*
 * Follows the same flow as the inbound recorder, with a single store. It adds bytes to the pending
 * count, flushes the realm's count to the file once it reaches AUTO_FLUSH_BYTES, and reads totals
 * by delegating.
 */
package unnamed

import android.content.Context
import com.torratix.ecrmodel.Model
import java.util.Date

/**
 * Counts the bytes of the transactions the outbound sync submitted, per realm.
 */
object OutboundMetricsRecorder {

    internal val realmStore = MetricsStore("outbound_metrics.csv")

    fun addBytes(realm: String, bytes: Int, model: Model) {
        // A count of zero still returns the current pending total. So a key left above the limit
        // by a failed write is flushed again on the next call.
        if (realmStore.add(realm, bytes.toLong()) >= MetricsStore.AUTO_FLUSH_BYTES) {
            flushRealmTotalToFile(model.applicationContext, realm)
        }
    }

    fun flushRealmTotalToFile(context: Context, realm: String) {
        realmStore.flush(context, realm)
    }

    /**
     * With includePending the bytes counted since the last flush are included.
     */
    fun readTotalsByRealmBetweenDates(context: Context, from: Date?, to: Date?, includePending: Boolean = false): Map<String, Long> =
        realmStore.totalsByKeyBetweenDates(context, from, to, includePending)

    fun readGrandTotalBetweenDates(context: Context, from: Date?, to: Date?, includePending: Boolean = false): Long =
        realmStore.grandTotalBetweenDates(context, from, to, includePending)
}
