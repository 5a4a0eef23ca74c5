/*
 * Steps through a gap range one offset at a time: on success it posts processing of the next
 * offset to the handler, and on error it logs and hands the failing offset to completion.
 */
package com.torratix.ecrmodel.sync

import android.util.Log
import com.torratix.ecrmodel.ECRError
import com.torratix.ecrmodel.entity.trx.TrxDatabaseRowEntity

/** Callback for processing one offset in processGapRangeFromServerQueue. */
internal class GapRangeQueueCallback(
    private val currentOffset: Long,
    private val completion: (Long?) -> Unit,
    private val service: InboundHttpSyncService,
    private val fillGapEndOffset: Long,
) : (TrxDatabaseRowEntity?, ECRError?) -> Unit {
    override fun invoke(entity: TrxDatabaseRowEntity?, error: ECRError?) {
        if (error != null) {
            Log.e("InboundHttpSyncService", "Failed to process offset=$currentOffset from ServerOffsetQueue")
            completion(currentOffset)
            return
        }
        // Posting instead of calling directly keeps one call per offset from nesting on the stack.
        service.handler.post {
            service.processGapRangeFromServerQueue(currentOffset + 1, fillGapEndOffset, completion)
        }
    }
}
