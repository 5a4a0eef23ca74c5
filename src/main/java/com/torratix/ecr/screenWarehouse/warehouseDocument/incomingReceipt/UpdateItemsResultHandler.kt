package com.torratix.ecr.screenWarehouse.warehouseDocument.incomingReceipt

import com.torratix.ecrmodel.ECRError
import kotlin.jvm.internal.Ref

/**
 * The error is stored before checkCompletion so the counter reports this item's result.
 */
private class UpdateItemsResultHandler(
    private val resultError: Ref.ObjectRef<ECRError?>,
    private val checkCompletion: () -> Unit
) : (ECRError?) -> Unit {
    override fun invoke(error: ECRError?) {
        resultError.element = error
        checkCompletion()
    }
}
