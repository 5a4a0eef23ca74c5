/*
 * Ends one fetch cycle: clears the syncing and in-progress flags, which FetchRunnable.run checks,
 * then reposts that runnable after syncDelayMillis.
 */
package com.torratix.ecrmodel.sync

/** Named completion for fetch() in FetchRunnable.run. */
internal class FetchDoneCallback(
    private val service: InboundHttpSyncService,
    private val realm: Realms.Realm,
    private val runnable: FetchRunnable,
) : () -> Unit {
    override fun invoke() {
        service.setIsSyncing(false)
        service.fetchInProgress = false
        service.handler.postDelayed(runnable, service.syncDelayMillis)
    }
}
