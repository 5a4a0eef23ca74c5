/*
 * Calls truncate on the three stores the recorders own. Each store logs its own write failure, so
 * one failing file does not stop the others.
 */
package unnamed

import android.content.Context

/**
 * Clears every data-usage metric: the files and the counts not yet flushed.
 */
object DataUsageMetricsReset {

    fun truncateAll(context: Context) {
        InboundMetricsRecorder.realmStore.truncate(context)
        InboundMetricsRecorder.onboardingStore.truncate(context)
        OutboundMetricsRecorder.realmStore.truncate(context)
    }
}
