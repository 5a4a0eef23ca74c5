package com.torratix.ecrmodel.sync

import com.torratix.ecrmodel.ECRError
import com.torratix.ecrmodel.entity.trx.TrxDatabaseRowEntity

/** Completion in onFetchSuccess: succeeds when there is no error. */
internal class FetchSuccessCompletion(
    private val completion: (Boolean) -> Unit,
) : (TrxDatabaseRowEntity?, ECRError?) -> Unit {
    /**
     * The entity is ignored, and success means only that the error is null.
     */
    override fun invoke(entity: TrxDatabaseRowEntity?, error: ECRError?) {
        completion(error == null)
    }
}
