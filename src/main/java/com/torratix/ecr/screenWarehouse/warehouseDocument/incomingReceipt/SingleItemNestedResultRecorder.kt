/*
 * Stores the reported error, null included, into the shared holder; nothing here triggers
 * completion or counting.
 */
package com.torratix.ecr.screenWarehouse.warehouseDocument.incomingReceipt

import com.torratix.ecrmodel.ECRError
import kotlin.jvm.internal.Ref

private class SingleItemNestedResultRecorder(
    private val resultError: Ref.ObjectRef<ECRError?>
) : (ECRError?) -> Unit {
    override fun invoke(error: ECRError?) {
        resultError.element = error
    }
}
