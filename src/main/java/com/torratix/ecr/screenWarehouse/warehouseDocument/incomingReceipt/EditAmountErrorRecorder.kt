/*
 * Records the reported error in the shared holder without signalling completion; a later null call
 * replaces any earlier error.
 */
package com.torratix.ecr.screenWarehouse.warehouseDocument.incomingReceipt

import com.torratix.ecrmodel.ECRError
import kotlin.jvm.internal.Ref

private class EditAmountErrorRecorder(
    private val resultError: Ref.ObjectRef<ECRError?>
) : (ECRError?) -> Unit {
    override fun invoke(error: ECRError?) {
        resultError.element = error
    }
}
