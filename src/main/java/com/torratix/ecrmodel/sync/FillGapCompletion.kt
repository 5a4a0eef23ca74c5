package com.torratix.ecrmodel.sync

import com.torratix.ecrmodel.ECRError
import com.torratix.ecrmodel.entity.trx.TrxDatabaseRowEntity

/** Completion in fillGapAndProcessCurrentFrame: succeeds when there is no error. */
internal class FillGapCompletion(
    private val completion: (Boolean) -> Unit,
) : (TrxDatabaseRowEntity?, ECRError?) -> Unit {
    /**
     * The entity is ignored, so a null error succeeds even when the entity is null.
     */
    override fun invoke(entity: TrxDatabaseRowEntity?, error: ECRError?) {
        completion(error == null)
    }
}
