/*
 * Completion callback that discards the success flag it receives.
 */
package com.torratix.ecrmodel.entity.receiptline

internal object UpdateLineIgnoreResult : (Boolean) -> Unit {
    override fun invoke(@Suppress("UNUSED_PARAMETER") success: Boolean) {}
}
