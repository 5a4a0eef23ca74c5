/*
 * Chains processing of missing-offset items one after another: any error fails the whole chain
 * with false, otherwise the service continues with the item at index + 1.
 */
package com.torratix.ecrmodel.sync

import com.torratix.ecrmodel.ECRError
import com.torratix.ecrmodel.entity.trx.TrxDatabaseRowEntity

internal class SequentialItemCallback(
    private val completion: (Boolean) -> Unit,
    private val service: InboundHttpSyncService,
    private val items: List<Pair<Long, Frame>>,
    private val index: Int,
) : (TrxDatabaseRowEntity?, ECRError?) -> Unit {
    override fun invoke(entity: TrxDatabaseRowEntity?, error: ECRError?) {
        if (error != null) {
            completion(false)
        } else {
            // Continues directly, without posting to the handler.
            service.processRequestMissingOffsetItemsSequentially(items, index + 1, completion)
        }
    }
}
