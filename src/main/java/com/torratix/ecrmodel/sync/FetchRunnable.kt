/*
 * Runs one step of the polling fetch loop: it skips when stopped or already fetching, waits out
 * any pause, then fetches; FetchDoneCallback reschedules it.
 */
package com.torratix.ecrmodel.sync

/** Named Runnable for the fetch loop. */
class FetchRunnable(
    private val service: InboundHttpSyncService,
    private val realm: Realms.Realm,
) : Runnable {
    override fun run() {
        if (!service.isStarted) return
        if (service.fetchInProgress) return
        service.fetchInProgress = true
        service.awaitNotPaused()
        service.setIsSyncing(true)
        service.fetch(FetchDoneCallback(service, realm, this))
    }
}
