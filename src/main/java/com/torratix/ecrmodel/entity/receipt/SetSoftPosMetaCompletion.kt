/*
 * Passes null to the optional completion whatever the success flag is, so it never reports a
 * SoftPosError.
 */
package com.torratix.ecrmodel.entity.receipt

import com.torratix.ecrmodel.user.SoftPosError

internal class SetSoftPosMetaCompletion (
    private val completion: ((SoftPosError?) -> Unit)?
) : (Boolean) -> Unit {
    override fun invoke(success: Boolean) {
        completion?.invoke(null)
    }
}
