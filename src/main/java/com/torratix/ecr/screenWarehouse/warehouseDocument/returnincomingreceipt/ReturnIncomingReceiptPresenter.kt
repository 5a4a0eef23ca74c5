/*
 * Declares presenter contracts for the return of an incoming receipt, each typed by its matching
 * view.
 */
package com.torratix.ecr.screenWarehouse.warehouseDocument.returnincomingreceipt

import com.torratix.ecr.BasePresenter
import com.torratix.ecr.screenWarehouse.warehouseDocument.WarehouseDocumentDataTable
import com.torratix.ecrmodel.Model

interface ReturnIncomingReceiptPresenter<T> : BasePresenter<T> {

    /**
     * Presenter for the base fragment: it sets up the data table columns and opens the dialog.
     */
    interface BaseFragment : ReturnIncomingReceiptPresenter<ReturnIncomingReceiptView.BaseFragment> {

        fun addDataTableColumns(dataTableWarehouseDocument: WarehouseDocumentDataTable)
        fun openDialog()
    }

    /**
     * Presenter for the dialog: it creates, numbers and saves the document, and handles partners.
     */
    interface ReturnIncomingReceiptDialog : ReturnIncomingReceiptPresenter<ReturnIncomingReceiptView.ReturnIncomingReceiptDialog> {
        fun createReturnIncomingReceipt(ecrModel: Model)
        fun setOrdinalNumber()
        fun saveDocument(ecrModel: Model)
        fun openPartnerDialog()
        fun usePartner(): Boolean
        fun useCroOrdinalNumber(): Boolean
    }
}
