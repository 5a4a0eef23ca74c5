package com.torratix.ecr.cro.screenStatistics.closedElectronicReceipts

import com.torratix.ecrmodel.ECRError

/**
 * No-op ECR error callback used when preparing a receipt for fiscalization.
 */
private object IgnoreEcrErrorCallback : (ECRError?) -> Unit {
    /**
     * Errors are discarded, so the caller never learns of a failed preparation.
     */
    override fun invoke(error: ECRError?) = Unit
}
