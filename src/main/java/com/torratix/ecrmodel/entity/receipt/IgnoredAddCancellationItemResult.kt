/*
 * Ignores the result of adding a cancellation item.
 */
package com.torratix.ecrmodel.entity.receipt

/**
 * Completion callback that ignores its result, for callers that need no notification.
 */
internal object IgnoredAddCancellationItemResult : (Boolean) -> Unit {
    override fun invoke(success: Boolean) { }
}
