package com.torratix.ecrmodel.sync

import android.util.Log

/** Result of one attempt: completes on success; on failure retries with backoff, or adds a skip barrier after the last attempt. */
internal class RetryAttemptCallback(
    private val completion: (Boolean) -> Unit,
    private val attempt: Int,
    private val service: InboundHttpSyncService,
    private val realm: Int,
    private val offset: Long,
) : (Boolean) -> Unit {
    override fun invoke(success: Boolean) {
        if (success) {
            completion(true)
            return
        }
        // Attempts at MAX_RETRY_TIME (4) or above stop retrying and add a skip barrier at this offset, so the sync
        // can move on past it.
        if (attempt >= InboundHttpSyncService.MAX_RETRY_TIME) {
            service.addSkipBarrierAndComplete(realm, offset, completion)
            return
        }
        // The backoff is taken as seconds and multiplied by 1000 for postDelayed, so the log line
        // and the delay agree.
        val backoff = service.exponentialBackoff(attempt)
        Log.d("InboundHttpSyncService", "Retrying attempt=$attempt after ${backoff}s for offset=$offset")
        // The next attempt runs later on the service handler with attempt + 1, so the retries
        // reach the limit check above.
        service.handler.postDelayed({
            InboundHttpSyncService.doAttempt(offset, realm, service, completion, attempt + 1)
        }, backoff * 1000)
    }
}
