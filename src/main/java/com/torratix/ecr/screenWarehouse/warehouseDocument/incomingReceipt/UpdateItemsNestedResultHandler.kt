/*
 * Stores every error it receives, null too, in the shared holder before calling the completion
 * check, so a success overwrites a prior failure.
 */
package com.torratix.ecr.screenWarehouse.warehouseDocument.incomingReceipt

import com.torratix.ecrmodel.ECRError
import kotlin.jvm.internal.Ref

private class UpdateItemsNestedResultHandler(
    private val resultError: Ref.ObjectRef<ECRError?>,
    private val checkCompletion: () -> Unit
) : (ECRError?) -> Unit {
    override fun invoke(error: ECRError?) {
        resultError.element = error
        checkCompletion()
    }
}
