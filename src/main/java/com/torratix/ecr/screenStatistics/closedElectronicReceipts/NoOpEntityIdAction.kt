package com.torratix.ecr.screenStatistics.closedElectronicReceipts

import com.torratix.ecrmodel.EntityId

/** No-op (EntityId?) -> Unit callback used when a receipt has been canceled. */
internal object NoOpEntityIdAction : (EntityId?) -> Unit {

    /**
     * Does nothing with the id, so a caller that needs a (EntityId?) -> Unit can pass this when no
     * follow-up is wanted.
     */
    override fun invoke(id: EntityId?) {
    }
}
