package com.torratix.ecr.screenStatistics.closedReceipts

import com.torratix.ecrmodel.EntityId

/**
 * Callback that ignores the given [EntityId], used in the cancel-receipt flow.
 */
internal object NoOpEntityIdAction : (EntityId) -> Unit {
    /**
     * The id is dropped, so calling this has no effect.
     */
    override fun invoke(id: EntityId) = Unit
}
