/*
 * Adapts a row-or-error callback into a Boolean completion that reports true exactly when no error
 * arrives, ignoring the entity.
 */
package com.torratix.ecrmodel.sync

import com.torratix.ecrmodel.ECRError
import com.torratix.ecrmodel.entity.trx.TrxDatabaseRowEntity

internal class AddSkipBarrierAndCompleteCallback(
    private val completion: (Boolean) -> Unit,
) : (TrxDatabaseRowEntity?, ECRError?) -> Unit {
    override fun invoke(entity: TrxDatabaseRowEntity?, error: ECRError?) {
        completion(error == null)
    }
}
