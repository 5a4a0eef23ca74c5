/*
 * Counts finished update callbacks in a shared counter and hands the shared recorded error to
 * completion when the count equals the total.
 */
package com.torratix.ecr.screenWarehouse.warehouseDocument.incomingReceipt

import com.torratix.ecrmodel.ECRError
import kotlin.jvm.internal.Ref

private class UpdateItemsCompletionCounter(
    private val completedItems: Ref.IntRef,
    private val totalItems: Int,
    private val completion: (ECRError?) -> Unit,
    private val resultError: Ref.ObjectRef<ECRError?>
) : () -> Unit {
    override fun invoke() {
        completedItems.element++
        if (completedItems.element == totalItems) {
            completion(resultError.element)
        }
    }
}
