package com.torratix.ecr.screenCashRegister.cashRegister

import com.torratix.ecrmodel.entity.receiptline.ReceiptLineEntity
import kotlin.jvm.internal.Ref

/**
 * Receives the lines returned by the provider after a line update.
 */
internal class LineUpdateHandler(
        private val receiptLineEntityToEdit: Ref.ObjectRef<ReceiptLineEntity?>,
        private val receiptLineEntity: ReceiptLineEntity,
        private val fragment: OrderFragment
) : (List<ReceiptLineEntity>) -> Unit {

    override fun invoke(updatedReceiptLineEntities: List<ReceiptLineEntity>) {
        // An empty result keeps whatever line was already in the shared reference.
        if (updatedReceiptLineEntities.isNotEmpty()) {
            //update receiptLineEntityToEdit with the one returned from provider
            receiptLineEntityToEdit.element =
                updatedReceiptLineEntities.filter { it?.journalEntryItem?._id == receiptLineEntity.journalEntryItem?._id }
                    .firstOrNull() ?: receiptLineEntity
        }

        // When free product is added, we will not open Line editor
        if (!fragment.lineEditingInProgress && receiptLineEntity.freeProductRelatedToId == null) {
            // The shared reference must be non-null here or this throws.
            fragment.presenter.openLineEditor(receiptLineEntityToEdit.element!!)
        } else if (!fragment.lineEditingInProgress) { // For a free product line, load the receipt lines before deciding to open the editor
            fragment.ecrModel.receiptLineProvider.get(receiptLineEntity.receiptId, OpenLineEditorHandler(fragment, receiptLineEntityToEdit))
        } // else we are just editing line
    }
}
