/*
 * Callback on a receipt's lines that opens the line editor for the referenced line only when no
 * line has a null freeProductRelatedToId, which includes an empty list. By then the referenced
 * element must be non-null, or the !! throws.
 */
package com.torratix.ecr.screenCashRegister.cashRegister

import com.torratix.ecrmodel.entity.receiptline.ReceiptLineEntity
import kotlin.jvm.internal.Ref

internal class OpenLineEditorHandler(
        private val fragment: OrderFragment,
        private val receiptLineEntityToEdit: Ref.ObjectRef<ReceiptLineEntity?>
) : (List<ReceiptLineEntity>) -> Unit {

    override fun invoke(receiptLines: List<ReceiptLineEntity>) {
        val nonFreeReceiptLineEntity = receiptLines.find { it?.freeProductRelatedToId == null }
        if (nonFreeReceiptLineEntity == null) {
            fragment.presenter.openLineEditor(receiptLineEntityToEdit.element!!)
        }
    }
}
