/*
 * Presenters for the incoming-receipt screens. The outer class passes list-screen requests
 * (opening the receipt dialog, adding table columns) straight to its fragment view. The nested
 * dialog presenter reads what the user entered from its dialog view and saves it as a new
 * incoming-receipt warehouse document through the model's provider. The save result comes back in
 * a callback, which shows an error snack or moves the dialog on to adding items.
 */
package com.torratix.ecr.screenWarehouse.warehouseDocument.incomingReceipt

import com.torratix.ecr.screenWarehouse.warehouseDocument.WarehouseDocumentDataTable
import com.torratix.ecr.views.snacks.Snack
import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.entity.warehousedocument.WarehouseDocumentEntity
import com.torratix.ecrmodel.entity.warehousedocument.WarehouseDocumentType

open class IncomingReceiptPresenterImpl(private var view: IncomingReceiptView.BaseFragment) :
    IncomingReceiptPresenter.BaseFragment {

    override fun openDialog(warehouseDocumentEntity: WarehouseDocumentEntity?, editable: Boolean) {
        view.showIncomingReceiptDialog(warehouseDocumentEntity, editable)
    }

    override fun addDataTableColumns(dataTableWarehouseDocument: WarehouseDocumentDataTable) {
        view.addDataTableColumns(dataTableWarehouseDocument)
    }

    /**
     * A null argument is ignored, so the previous view stays attached.
     */
    override fun setView(view: IncomingReceiptView.BaseFragment?) {
        view?.let {
            this.view = it
        }
    }

    open class IncomingReceiptDialog(private var view: IncomingReceiptView.IncomingReceiptDialog?) :
        IncomingReceiptPresenter.IncomingReceiptDialog {

        /**
         * Nothing is saved and nothing is shown when warehouseDocumentId is null.
         */
        override fun createWarehouseDocument(warehouseDocumentId: EntityId?, ecrModel: Model) {

            // With no view attached, the name, type, date and every supplier field reach add as
            // null.
            val warehouseDocumentName = view?.getWarehouseDocumentName()

            val typeOfIncomingReceipt = view?.getTypeOfIncomingReceipt()

            warehouseDocumentId?.let {
                // Each supplier field calls getWarehouseDocumentPartner again, so the values come
                // from separate calls rather than one partner snapshot.
                ecrModel.warehouseDocumentProvider.add(
                    id                   = it,
                    name         = warehouseDocumentName,
                    ordinalNumber = null,
                    type                 = WarehouseDocumentType.INCOMING_RECEIPT,
                    incomingReceiptType    = typeOfIncomingReceipt,
                    date         = view?.getDocumentDate(),
                    supplierId            = view?.getWarehouseDocumentPartner()?._id,
                    supplierName          = view?.getWarehouseDocumentPartner()?.name,
                    supplierAddress       = view?.getWarehouseDocumentPartner()?.addressLine1,
                    supplierVatId         = view?.getWarehouseDocumentPartner()?.vatId,
                    supplierCompanyId     = view?.getWarehouseDocumentPartner()?.companyId,
                    userId               = ecrModel.userService.currentUser?._id
                ) { _, ecrError ->
                    if (ecrError != null) {
                        // An error whose message is null produces no snack at all.
                        ecrError.message?.let {
                            view?.showSnackMessage(
                                message = it,
                                color = Snack.COLOR_ERROR
                            )
                        }
                    } else {
                        // Runs only when the callback reports no error.
                        view?.addNewWarehouseDocumentItem()
                    }
                }
            }
        }

        override fun openPartnerDialog() {
            view?.openPartnerDialog()
        }

        /**
         * Unlike the outer setView, null replaces the view here, and later calls then do nothing.
         */
        override fun setView(view: IncomingReceiptView.IncomingReceiptDialog?) {
            this.view = view
        }
    }
}
