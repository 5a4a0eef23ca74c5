/*
 * Declares the view contracts that the return-of-received-goods screens offer their presenters, as
 * nested interfaces each bound to its matching ReturnIncomingReceiptPresenter type through
 * BaseView. BaseFragment covers the list screen; ReturnIncomingReceiptDialog covers the
 * create-and-edit dialog, whose getters let a presenter read the form fields and the selected
 * items.
 */
package com.torratix.ecr.screenWarehouse.warehouseDocument.returnincomingreceipt

import com.torratix.ecr.BaseView
import com.torratix.ecr.screenWarehouse.warehouseDocument.WarehouseDocumentDataTable
import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.entity.partners.PartnerEntity
import com.torratix.ecrmodel.entity.warehousedocument.WarehouseDocumentEntity
import com.torratix.ecrmodel.entity.warehousedocumentitem.WarehouseDocumentItemEntity

import java.util.Date

interface ReturnIncomingReceiptView {

    interface BaseFragment : BaseView<ReturnIncomingReceiptPresenter.BaseFragment> {
        fun addDataTableColumns(dataTableWarehouseDocument: WarehouseDocumentDataTable)
        /**
         * Called with no arguments, it opens with no entity and isEditable set to true.
         */
        fun showCreateReturnIncomingReceiptDialog(
            returnIncomingReceiptEntity: WarehouseDocumentEntity? = null,
            isEditable: Boolean? = true
        )
    }

    interface ReturnIncomingReceiptDialog :
        BaseView<ReturnIncomingReceiptPresenter.ReturnIncomingReceiptDialog> {
        fun onDocumentCreated()
        fun enableSaveButton()
        fun disableSaveButton()
        fun removeWarehouseDocumentNameInputLayoutError()
        fun setWarehouseDocumentNameInputLayoutError(resourceId: Int)
        fun openPartnerDialog()
        fun showSnack(resourceId: Int, color: Int)
        /**
         * showSnack takes a string resource id and showErrorSnack a ready message; both also take
         * a color.
         */
        fun showErrorSnack(message: String, color: Int)
        fun presetOrdinalNumber()
        fun showInventoryWarningDialog()
        fun getWarehouseDocumentId(): EntityId?
        fun getWarehouseDocumentNote(): String?
        fun getWarehouseDocumentName(): String
        fun getWarehouseDocumentPartner(): PartnerEntity?
        fun getWarehouseDocumentDate(): Date?
        fun getEntity(): WarehouseDocumentEntity?
        fun getReturnedItems(): List<WarehouseDocumentItemEntity>
        fun getSelectedItems(): List<ReturnIncomingReceiptItemSelection>
        fun isSelectedItemsListEmpty(): Boolean
        fun getSelectedItemsFromId(): EntityId?
        fun invalidateDataTable()
    }
}
