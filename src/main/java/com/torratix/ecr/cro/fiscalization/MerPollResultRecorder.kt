package com.torratix.ecr.cro.fiscalization

import com.torratix.ecrmodel.fiscalization.ConnectionWarning
import kotlin.jvm.internal.Ref

/**
 * Called with the result of one poll. Decide:
 *  - success → STOP
 *  - error other than a ConnectionWarning → STOP
 *  - otherwise → CONTINUE polling
 */
internal class MerPollResultRecorder(private val success: Ref.BooleanRef, private val shouldStop: Ref.BooleanRef): (Boolean, Error?) -> Unit {
    override fun invoke(isSuccess: Boolean, error: Error?) {
        // Overwritten on every poll, so only the latest result counts.
        success.element = isSuccess
        // A ConnectionWarning error keeps polling going, while any other error stops it; success
        // always stops, even when an error is also passed.
        shouldStop.element = isSuccess || (error != null && error !is ConnectionWarning)
    }
}
