package com.torratix.ecrmodel.sync

/** Forwards the result in onFetchSuccess to completion. */
internal class FetchSuccessForward(
    private val completion: (Boolean) -> Unit,
) : (Boolean) -> Unit {
    /**
     * Forwards the result unchanged.
     */
    override fun invoke(success: Boolean) {
        completion(success)
    }
}
