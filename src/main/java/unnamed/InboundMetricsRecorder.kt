/*
 * Routes each received byte count to one of two MetricsStore instances. It flushes a key to its
 * file once that key's pending count reaches AUTO_FLUSH_BYTES, and the read methods delegate to
 * the stores. Both stores are shared across the process through this object and are also truncated
 * by DataUsageMetricsReset.
 */
package unnamed

import android.content.Context
import com.torratix.ecrmodel.Model
import java.util.Date

/**
 * Counts the bytes received by the inbound sync per realm, and apart from them the bytes of the
 * full-frame (onboarding) downloads.
 */
object InboundMetricsRecorder {

    /**
     * All onboarding bytes pool under this single key, so the onboarding file never splits them by
     * realm.
     */
    private const val ONBOARDING_KEY = "onboarding"

    internal val realmStore = MetricsStore("inbound_metrics.csv")
    internal val onboardingStore = MetricsStore("inbound_onboarding_metrics.csv")

    fun addBytes(realm: String, bytes: Int, model: Model) {
        // The Int overload always counts as realm traffic, never as onboarding.
        addBytes(realm, bytes.toLong(), model)
    }

    /**
     * With onboarding the bytes count to the onboarding total instead of the realm's total.
     */
    fun addBytes(realm: String, bytes: Long, model: Model, onboarding: Boolean = false) {
        if (onboarding) {
            // For example, a pending 1,000,000 plus 100,000 gives 1,100,000. That is at least
            // 1,048,576, so the key is flushed.
            if (onboardingStore.add(ONBOARDING_KEY, bytes) >= MetricsStore.AUTO_FLUSH_BYTES) {
                flushOnboardingToFile(model.applicationContext)
            }
        } else if (realmStore.add(realm, bytes) >= MetricsStore.AUTO_FLUSH_BYTES) {
            flushRealmTotalToFile(model.applicationContext, realm)
        }
    }

    fun flushRealmTotalToFile(context: Context, realm: String) {
        realmStore.flush(context, realm)
    }

    fun flushOnboardingToFile(context: Context) {
        onboardingStore.flush(context, ONBOARDING_KEY)
    }

    fun readTotalsByRealmBetweenDates(context: Context, from: Date?, to: Date?, includePending: Boolean = false): Map<String, Long> =
        realmStore.totalsByKeyBetweenDates(context, from, to, includePending)

    fun readGrandTotalBetweenDates(context: Context, from: Date?, to: Date?, includePending: Boolean = false): Long =
        realmStore.grandTotalBetweenDates(context, from, to, includePending)

    fun readOnboardingTotalBetweenDates(context: Context, from: Date?, to: Date?, includePending: Boolean = false): Long =
        onboardingStore.grandTotalBetweenDates(context, from, to, includePending)
}
