/*
 * Builds incoming receipt warehouse documents from the values entered in the dialog view.
 * createWarehouseDocument asks getOrdinalNumber for the next number, which passes the adapter's
 * last incoming receipt to WarehouseDocumentNumberBuilder. The number is then checked again with
 * ordinalNumberExist before every field goes to the model's warehouse document provider. The
 * dialog view sits in a nullable field that setView swaps; while it is null, reads yield null and
 * messages and follow-up actions are skipped. Numbering failures and provider errors both appear
 * as error-colored snack messages.
 */
package com.torratix.ecr.cro.screenWarehouse.warehouseDocument.incomingReceipt

import com.torratix.ecr.cro.R
import com.torratix.ecr.screenWarehouse.warehouseDocument.incomingReceipt.IncomingReceiptPresenterImpl
import com.torratix.ecr.screenWarehouse.warehouseDocument.incomingReceipt.IncomingReceiptView
import com.torratix.ecr.views.snacks.Snack
import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.entity.warehousedocument.WarehouseDocumentAdapter
import com.torratix.ecrmodel.entity.warehousedocument.WarehouseDocumentType

/**
 * Presenter for the incoming receipt screen
 *
 * @param view incoming receipt screen view
 *
 */
class IncomingReceiptPresenterImplCro (
        private val view: IncomingReceiptView.BaseFragment
) : IncomingReceiptPresenterImpl(view) {


    /**
     * Presenter for the incoming receipt dialog
     */
    class IncomingReceiptDialogCro(view: IncomingReceiptView.IncomingReceiptDialog?) : IncomingReceiptPresenterImpl.IncomingReceiptDialog(view) {

        /**
         * This is the dialog's own nullable reference to the view, separate from the outer
         * presenter's view, and every method in this class reads it.
         */
        private var view: IncomingReceiptView.IncomingReceiptDialog? = view

        /**
         * Creates a new incoming receipt with the next free ordinal number, or shows an error if no valid number is available
         *
         * @param warehouseDocumentId warehouse document identifier, nothing is created if null
         * @param ecrModel Model
         */
        override fun createWarehouseDocument(warehouseDocumentId: EntityId?, ecrModel: Model) {

            // All form values are read once, up front; with a null view each one is null and is
            // passed to the provider as null.
            val documentName = view?.getWarehouseDocumentName()
            val incomingReceiptType = view?.getTypeOfIncomingReceipt()
            val supplierReceiptNumber = view?.getWarehouseSupplierReceiptNumber()
            val isReceiptPaid = view?.getPaidReceipt()
            val isReceiptDelivered = view?.getDeliveredReceipt()

            val ordinalNumber = getOrdinalNumber(ecrModel)
            // A null number counts as not existing here, so the null case is left to the check
            // below instead of reaching ordinalNumberExist.
            val isOrdinalNumberExist = ordinalNumber?.let { ordinalNumberExist(it) } ?: false

            // The builder returns an empty string when 1000 candidate numbers are all taken, and
            // null when the built number is not seven digits, so both cases end in the same error
            // message.
            if (ordinalNumber == null || ordinalNumber.isEmpty() || isOrdinalNumberExist) {
                 view?.let {
                     val error = ecrModel.applicationContext.getString(R.string.incoming_receipt_number_error_msg)
                     it.showSnackMessage(error, Snack.COLOR_ERROR)
                 }
            } else {
                 // With a null document id nothing is created and no message is shown.
                 warehouseDocumentId?.let {
                     ecrModel.warehouseDocumentProvider.add(
                             it,
                             documentName,
                             ordinalNumber,
                             type = WarehouseDocumentType.INCOMING_RECEIPT,
                             incomingReceiptType = incomingReceiptType,
                             date = view?.getDocumentDate(),
                             supplierId = view?.getWarehouseDocumentPartner()?._id,
                             supplierName = view?.getWarehouseDocumentPartner()?.name,
                             supplierAddress = view?.getWarehouseDocumentPartner()?.addressLine1,
                             supplierVatId = view?.getWarehouseDocumentPartner()?.vatId,
                             supplierCompanyId = view?.getWarehouseDocumentPartner()?.companyId,
                             supplierReceiptNumber = supplierReceiptNumber,
                             userId = ecrModel.userService.currentUser?._id,
                             paid = isReceiptPaid,
                             delivered = isReceiptDelivered
                     ) { _, error ->
                         if (error != null) {
                             // An error without a message is dropped silently; only a successful
                             // add moves the dialog on to adding items.
                             error.message?.let { errorMessage -> view?.showSnackMessage(errorMessage, Snack.COLOR_ERROR) }
                         } else {
                             view?.addNewWarehouseDocumentItem()
                         }
                     }
                 }
            }
        }

        /**
         * Passing null makes the later calls in this class, such as openPartnerDialog, do nothing.
         */
        override fun setView(view: IncomingReceiptView.IncomingReceiptDialog?) {
            this.view = view
        }

        /** Get ordinal number */
        override fun getOrdinalNumber(model: Model): String? {
            val lastIncomingReceipt = WarehouseDocumentAdapter().findLastWarehouseDocumentsByType(WarehouseDocumentType.INCOMING_RECEIPT)
            return WarehouseDocumentNumberBuilder(model.applicationContext).buildWarehouseOrdinalNumber(lastIncomingReceipt, WarehouseDocumentType.INCOMING_RECEIPT)
        }

        /** Open partner dialog */
        override fun openPartnerDialog() {
            view?.openPartnerDialog()
        }

        /** Documents whose number starts with "B" do not block an ordinal number */
        override fun ordinalNumberExist(ordinalNumber: String?): Boolean {
            // Scans every stored incoming receipt. A match on ordinal number blocks it unless that
            // receipt's document number starts with "B"; a null document number also blocks. The
            // builder repeats the same test while picking a number.
            WarehouseDocumentAdapter().findAllWarehouseDocumentsByType(WarehouseDocumentType.INCOMING_RECEIPT).forEach {
                if (it.warehouseDocumentOrdinalNumber == ordinalNumber) {
                    if (it.warehouseDocumentNumber?.startsWith("B") != true) {
                        return true
                    }
                }
            }
            return false
        }


    }


}
