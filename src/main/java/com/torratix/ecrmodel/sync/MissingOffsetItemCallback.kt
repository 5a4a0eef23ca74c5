/*
 * Reports one missing-offset item's result as a Boolean through parsingRequestMissingOffsetDone,
 * giving that helper getter and setter lambdas to read and update the shared completed flag.
 */
package com.torratix.ecrmodel.sync

import com.torratix.ecrmodel.ECRError
import com.torratix.ecrmodel.entity.trx.TrxDatabaseRowEntity
import kotlin.jvm.internal.Ref

internal class MissingOffsetItemCallback(
    private val completed: Ref.BooleanRef,
    private val completion: (Boolean) -> Unit,
) : (TrxDatabaseRowEntity?, ECRError?) -> Unit {
    override fun invoke(entity: TrxDatabaseRowEntity?, error: ECRError?) {
        InboundHttpSyncService.parsingRequestMissingOffsetDone({ completed.element }, { completed.element = it }, completion, error == null)
    }
}
