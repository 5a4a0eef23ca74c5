/*
 * Puts whatever error arrives, null as well, into the shared holder and does not signal
 * completion.
 */
package com.torratix.ecr.screenWarehouse.warehouseDocument.incomingReceipt

import com.torratix.ecrmodel.ECRError
import kotlin.jvm.internal.Ref

private class SingleItemResultRecorder(
    private val resultError: Ref.ObjectRef<ECRError?>
) : (ECRError?) -> Unit {
    override fun invoke(error: ECRError?) {
        resultError.element = error
    }
}
