/*
 * Completion callback that ignores the transaction's success flag.
 */
package com.torratix.ecrmodel.entity.receiptline

internal object UpdateClassificationNoOp : (Boolean) -> Unit {
    override fun invoke(@Suppress("UNUSED_PARAMETER") success: Boolean) {}
}
