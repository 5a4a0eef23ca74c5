/*
 * Callbacks the two incoming-receipt presenters make into the UI. BaseFragment serves the receipt
 * list screen. IncomingReceiptDialog serves the entry dialog, whose getters supply the fields of a
 * new document and which receives the save result.
 */
package com.torratix.ecr.screenWarehouse.warehouseDocument.incomingReceipt

import com.torratix.ecr.BaseView
import com.torratix.ecr.screenWarehouse.warehouseDocument.WarehouseDocumentDataTable
import com.torratix.ecrmodel.entity.partners.PartnerEntity
import com.torratix.ecrmodel.entity.warehousedocument.TypeOfIncomingReceipt
import com.torratix.ecrmodel.entity.warehousedocument.WarehouseDocumentEntity
import java.util.Date

interface IncomingReceiptView {

    interface BaseFragment : BaseView<IncomingReceiptPresenter.BaseFragment> {
        fun showIncomingReceiptDialog(warehouseDocumentEntity: WarehouseDocumentEntity?, editable: Boolean)
        fun addDataTableColumns(dataTableWarehouseDocument: WarehouseDocumentDataTable)
    }

    interface IncomingReceiptDialog : BaseView<IncomingReceiptPresenter.IncomingReceiptDialog> {
        /**
         * Requested through the dialog presenter's openPartnerDialog; the chosen partner is later
         * read through getWarehouseDocumentPartner.
         */
        fun openPartnerDialog()
        fun getTypeOfIncomingReceipt(): TypeOfIncomingReceipt?
        fun getWarehouseDocumentName(): String?
        fun getWarehouseDocumentPartner(): PartnerEntity?
        fun getWarehouseSupplierReceiptNumber(): String? = ""
        /**
         * Called only after the document is saved without error.
         */
        fun addNewWarehouseDocumentItem()
        fun getDocumentDate(): Date?
        fun getDeliveredReceipt(): Boolean = false
        fun getPaidReceipt() : Boolean = false
        /**
         * The dialog presenter passes Snack.COLOR_ERROR here when saving fails.
         */
        fun showSnackMessage(message: String, color: Int)
    }
}
