package com.torratix.ecrmodel.sync

/**
 * Callback for one gap offset in fillGapAndProcessCurrentFrame.
 * On success, continues from the handler with the next offset; otherwise fails the completion.
 */
internal class FillGapResultCallback(
    private val completion: (Boolean) -> Unit,
    private val service: InboundHttpSyncService,
    private val currentOffset: Long,
    private val backlogResendStart: Long,
    private val currentFrame: Frame,
    private val latestFromServer: Long,
) : (Boolean) -> Unit {
    /**
     * A failure stops the gap walk at once and the remaining offsets are not tried.
     */
    override fun invoke(success: Boolean) {
        if (!success) {
            completion(false)
            return
        }
        // The next offset is posted to the handler rather than called directly, so a long gap does
        // not deepen the call stack with each offset.
        service.handler.post {
            service.fillGapAndProcessCurrentFrame(
                currentOffset + 1, backlogResendStart, currentFrame, latestFromServer, completion,
            )
        }
    }
}
