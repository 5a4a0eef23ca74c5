/*
 * A single shared callback that takes a completion flag and does nothing with it.
 */
package com.torratix.ecrmodel.entity.receipt

internal object NoOpSyncBooleanCallback : (Boolean) -> Unit {

    override fun invoke(@Suppress("UNUSED_PARAMETER") completed: Boolean) {
    }
}
