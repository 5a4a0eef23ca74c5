package com.torratix.ecrmodel.sync

/** Completion passed on from the fetch response handler. */
internal class FetchResponseCompletion(
    private val completion: () -> Unit,
) : () -> Unit {
    /**
     * Passes the call straight on, with no arguments and no extra work.
     */
    override fun invoke() {
        completion()
    }
}
