/*
 * Declares the view contracts paired with the InventoryPresenter interfaces, each extending
 * BaseView with its presenter type. The header view exposes the entered name, note and dates,
 * which showInventoryDialog takes together. The dialog view exposes the document id, dates and
 * item lists, plus save-button and snack feedback hooks. The base fragment view opens the document
 * dialog and sets up data table columns.
 */
package com.torratix.ecr.screenWarehouse.warehouseDocument.inventory

import androidx.paging.PagedList

import com.torratix.ecr.BaseView
import com.torratix.ecr.screenWarehouse.warehouseDocument.WarehouseDocumentDataTable
import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.entity.warehousedocument.WarehouseDocumentEntity
import com.torratix.ecrmodel.entity.warehousedocumentitem.WarehouseDocumentItemEntity

import java.util.ArrayList
import java.util.Date

interface InventoryView {

    interface WarehouseDocumentHeader : BaseView<InventoryPresenter.WarehouseDocumentHeader> {
        fun getIsEditable(): Boolean
        fun getEntity(): WarehouseDocumentEntity?
        fun getInitialDate(): Date
        fun getInventoryName(): String
        fun getInventoryNote(): String
        fun getDateOnWarehouseDocument(): Date

        fun presetOrdinalNumber()
        /**
         * Name and note are nullable here, while the header getters getInventoryName and
         * getInventoryNote return non-null String.
         */
        fun showInventoryDialog(warehouseDocumentEntity: WarehouseDocumentEntity?, isEditable: Boolean, inventoryName: String?, inventoryNote: String?, dateOnWarehouseDocument: Date, initialDate: Date)
    }

    interface InventoryDialog : BaseView<InventoryPresenter.InventoryDialog> {
        fun getWarehouseInventoryId(): EntityId?
        fun getWarehouseInventoryName(): String?
        fun getWarehouseInventoryNote(): String?
        fun getWarehouseDocumentDate(): Date
        fun getWarehouseInventoryItems(): ArrayList<WarehouseDocumentItemEntity>
        /**
         * Items are available both as a plain ArrayList and as a nullable PagedList.
         */
        fun getCurrentList(): PagedList<WarehouseDocumentItemEntity>?
        fun showClosingDialog()
        fun enableSaveButton()
        fun showSnackMessage(message: String, color: Int)
    }

    interface BaseFragment : BaseView<InventoryPresenter.BaseFragment> {
        fun showNewWarehouseDocumentDialog(entity: WarehouseDocumentEntity?, editable: Boolean)
        fun addDataTableColumns(dataTableWarehouseDocument: WarehouseDocumentDataTable)
    }
}
