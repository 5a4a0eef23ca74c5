/*
 * Error callback for adding a receipt line: it reloads the fragment's current receipt from the
 * receipt provider and stores it in the shared ObjectRef so the caller sees it. It then lets the
 * fragment finish adding the line. Without a receipt identifier, null is stored and passed on.
 */
package com.torratix.ecr.screenCashRegister.cashRegister

import com.torratix.ecr.screenCashRegister.model.Line
import com.torratix.ecrmodel.ECRError
import com.torratix.ecrmodel.entity.receipt.ReceiptEntity
import kotlin.jvm.internal.Ref

internal class AddLineToReceiptErrorHandler(
        private val receiptEntity: Ref.ObjectRef<ReceiptEntity?>,
        private val fragment: OrderFragment,
        private val line: Line
) : (ECRError) -> Unit {

    override fun invoke(e: ECRError) {
        val receiptId = fragment.receiptIdentifier
        receiptEntity.element = if (receiptId != null)
            fragment.ecrModel.receiptProvider[receiptId]
        else null

        fragment.finishAddingLine(receiptEntity.element, line)
    }
}
