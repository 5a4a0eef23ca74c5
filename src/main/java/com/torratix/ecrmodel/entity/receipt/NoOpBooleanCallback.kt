/*
 * A single shared boolean callback that ignores its result, for callers needing none.
 */
package com.torratix.ecrmodel.entity.receipt

internal object NoOpBooleanCallback : (Boolean) -> Unit {

    override fun invoke(@Suppress("UNUSED_PARAMETER") success: Boolean) {
    }
}
