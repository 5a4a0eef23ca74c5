/*
 * Completion callback that does nothing with the success flag.
 */
package com.torratix.ecrmodel.entity.receiptline

internal object UpdateLineNoOp : (Boolean) -> Unit {
    override fun invoke(@Suppress("UNUSED_PARAMETER") success: Boolean) {}
}
