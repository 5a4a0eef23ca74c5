/*
 * Croatian presenters for the return incoming receipt screen. The fragment presenter inherits
 * everything from ReturnIncomingReceiptPresenterImpl. The nested dialog presenter turns on
 * Croatian ordinal numbering, which the view presets. It also creates the document itself: it
 * reads the form values from the view, adds a RETURN_INCOMING_RECEIPT through the model's
 * warehouse document provider, and in the callback adds the items and reports the result.
 */
package com.torratix.ecr.cro.screenWarehouse.returnincomingreceipt

import com.torratix.ecr.R
import com.torratix.ecr.screenWarehouse.warehouseDocument.returnincomingreceipt.ReturnIncomingReceiptPresenterImpl
import com.torratix.ecr.screenWarehouse.warehouseDocument.returnincomingreceipt.ReturnIncomingReceiptView
import com.torratix.ecr.views.snacks.Snack
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.entity.warehousedocument.WarehouseDocumentType

class ReturnIncomingReceiptPresenterCroImpl(private val view: ReturnIncomingReceiptView.BaseFragment) : ReturnIncomingReceiptPresenterImpl(view) {

    class ReturnIncomingReceiptDialogCro(private val view: ReturnIncomingReceiptView.ReturnIncomingReceiptDialog) : ReturnIncomingReceiptPresenterImpl.ReturnIncomingReceiptDialog(view) {
        /**
         * Returning true selects the Croatian ordinal numbering path, and setOrdinalNumber then
         * leaves the number for the view to preset.
         */
        override fun useCroOrdinalNumber(): Boolean = true
        override fun setOrdinalNumber() {
            view.presetOrdinalNumber()
        }

        override fun createReturnIncomingReceipt(ecrModel: Model) {
            val name = view.getWarehouseDocumentName()
            val note = view.getWarehouseDocumentNote()
            val id = view.getWarehouseDocumentId()
            val date = view.getWarehouseDocumentDate()
            val itemsId = view.getSelectedItemsFromId()
            // With a null document id nothing is added and no callback runs, so onDocumentCreated
            // is never called and the user gets no feedback.
            id?.let {
                ecrModel.warehouseDocumentProvider.add(
                    it, name, name, WarehouseDocumentType.RETURN_INCOMING_RECEIPT, null, null, date,
                    null, null, null, null, view.getWarehouseDocumentPartner()?._id,
                    view.getWarehouseDocumentPartner()?.vatId ,view.getWarehouseDocumentPartner()?.name, view.getWarehouseDocumentPartner()?.addressLine1,
                    view.getWarehouseDocumentPartner()?.companyId,null, null, null, ecrModel.userService.currentUser?._id,
                    itemsId, note, null, null, null
                )
                { _, error ->
                    if (error != null) view.showErrorSnack(error.message.toString(), Snack.COLOR_ERROR)
                    else {
                        // Items are attached only after the document add reports no error, so a
                        // failed add leaves no orphan items.
                        addItemsToWarehouseDocument(ecrModel)
                        view.showSnack(R.string.return_incoming_receipt_success, Snack.COLOR_SUCCESS)
                    }
                    // This runs after both the error and the success branch, so the view finishes
                    // creation either way.
                    view.onDocumentCreated()
                }
            }
        }
    }
}
