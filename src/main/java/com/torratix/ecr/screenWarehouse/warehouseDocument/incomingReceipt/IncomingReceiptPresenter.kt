/*
 * Declares presenter contracts for the incoming receipt screen: one for the hosting fragment,
 * which sets up data table columns and opens the dialog, and one for the dialog, which creates the
 * warehouse document and opens the partner dialog.
 */
package com.torratix.ecr.screenWarehouse.warehouseDocument.incomingReceipt

import com.torratix.ecr.BasePresenter
import com.torratix.ecr.screenWarehouse.warehouseDocument.WarehouseDocumentDataTable
import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.entity.warehousedocument.WarehouseDocumentEntity

interface IncomingReceiptPresenter<T> : BasePresenter<T> {
    interface BaseFragment : IncomingReceiptPresenter<IncomingReceiptView.BaseFragment> {
        fun addDataTableColumns(dataTableWarehouseDocument: WarehouseDocumentDataTable)

        fun openDialog(
            warehouseDocumentEntity: WarehouseDocumentEntity? = null,
            editable: Boolean = true
        )
    }

    interface IncomingReceiptDialog : IncomingReceiptPresenter<IncomingReceiptView.IncomingReceiptDialog> {

        fun createWarehouseDocument(warehouseDocumentId: EntityId?, ecrModel: Model)
        /**
         * The default reports no duplicate, so an implementation that doesn't override it accepts
         * any ordinal number.
         */
        fun ordinalNumberExist(ordinalNumber: String?): Boolean { return false}
        fun getOrdinalNumber(model: Model): String? { return null}
        fun openPartnerDialog()
    }
}
