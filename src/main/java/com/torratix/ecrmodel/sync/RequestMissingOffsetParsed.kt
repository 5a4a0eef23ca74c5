/*
 * Once missing-offset items are parsed, flushes onboarding metrics to file only if parsing
 * succeeded, then reports through parsingRequestMissingOffsetDone with the shared completed flag.
 */
package com.torratix.ecrmodel.sync

import kotlin.jvm.internal.Ref
import unnamed.InboundMetricsRecorder

internal class RequestMissingOffsetParsed(
    private val items: List<Pair<Long, Frame>>,
    private val service: InboundHttpSyncService,
    private val completed: Ref.BooleanRef,
    private val completion: (Boolean) -> Unit,
) : (Boolean) -> Unit {
    override fun invoke(success: Boolean) {
        // An empty batch skips the flush even on success.
        if (success && items.isNotEmpty()) {
            InboundMetricsRecorder.flushOnboardingToFile(service.model.applicationContext)
        }
        InboundHttpSyncService.parsingRequestMissingOffsetDone({ completed.element }, { completed.element = it }, completion, success)
    }
}
