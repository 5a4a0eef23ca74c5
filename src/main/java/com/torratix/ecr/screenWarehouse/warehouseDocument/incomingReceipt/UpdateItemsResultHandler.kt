package com.torratix.ecr.screenWarehouse.warehouseDocument.incomingReceipt

import com.torratix.ecrmodel.ECRError
import kotlin.jvm.internal.Ref

/**
 * A non-null error is stored before checkCompletion so the counter reports any failed item.
 */
private class UpdateItemsResultHandler(
    private val resultError: Ref.ObjectRef<ECRError?>,
    private val checkCompletion: () -> Unit
) : (ECRError?) -> Unit {
    override fun invoke(error: ECRError?) {
        if (error != null) resultError.element = error
        checkCompletion()
    }
}
