package com.torratix.ecr.cro.fiscalization

/**
 * Forwards the refresh result to the completion callback.
 */
internal class ForwardMerRefreshResult(private val completion: (Boolean, Error?) -> Unit): (Boolean, Error?) -> Unit {
    /**
     * Passes both values through unchanged and adds no logic, so the caller sees exactly what the
     * refresh reported.
     */
    override fun invoke(success: Boolean, error: Error?) {
        completion(success, error)
    }
}
