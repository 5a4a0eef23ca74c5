/*
 * Saves the reported error, null included, into the shared holder and then runs the completion
 * check, so a null result clears an earlier error.
 */
package com.torratix.ecr.screenWarehouse.warehouseDocument.incomingReceipt

import com.torratix.ecrmodel.ECRError
import kotlin.jvm.internal.Ref

private class UpdateItemsFinalResultHandler(
    private val resultError: Ref.ObjectRef<ECRError?>,
    private val checkCompletion: () -> Unit
) : (ECRError?) -> Unit {
    override fun invoke(error: ECRError?) {
        resultError.element = error
        checkCompletion()
    }
}
