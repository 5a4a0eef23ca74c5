/*
 * Saves every reported error, including null, into the shared holder and then triggers the
 * completion check, so a later success erases a previous failure.
 */
package com.torratix.ecr.screenWarehouse.warehouseDocument.incomingReceipt

import com.torratix.ecrmodel.ECRError
import kotlin.jvm.internal.Ref

private class AddItemsResultHandler(
    private val resultError: Ref.ObjectRef<ECRError?>,
    private val checkCompletion: () -> Unit
) : (ECRError?) -> Unit {
    override fun invoke(error: ECRError?) {
        resultError.element = error
        checkCompletion()
    }
}
