/*
 * Declares the presenter contracts for the inventory screens as one nested interface per view: the
 * document header, the inventory dialog and the base fragment. Each is bound through BasePresenter
 * to its matching InventoryView type. The dialog contract holds the persistence steps; each takes
 * the Model explicitly, and the asynchronous ones report through an ECRError? completion.
 */
package com.torratix.ecr.screenWarehouse.warehouseDocument.inventory

import com.torratix.ecr.BasePresenter
import com.torratix.ecr.screenWarehouse.warehouseDocument.WarehouseDocumentDataTable
import com.torratix.ecrmodel.ECRError
import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.entity.warehousedocument.WarehouseDocumentEntity
import com.torratix.ecrmodel.entity.warehousedocumentitem.WarehouseDocumentItemEntity

import java.math.BigDecimal

interface InventoryPresenter<T> : BasePresenter<T> {

    interface WarehouseDocumentHeader : InventoryPresenter<InventoryView.WarehouseDocumentHeader> {
        fun useCroOrdinalNumber(): Boolean
        fun setOrdinalNumber()
        fun showInventoryDialog()
    }

    interface InventoryDialog : InventoryPresenter<InventoryView.InventoryDialog> {
        fun useCroOrdinalNumber(): Boolean

        /**
         * Unlike the item-level operations below, this takes no completion parameter.
         */
        fun updateDraftToInventory(warehouseDocumentEntity: WarehouseDocumentEntity?, ecrModel: Model)
        /**
         * The completion gets an ECRError?; the item error captures and handlers in this package
         * treat null as success.
         */
        fun updateItemsFromDraftToInventory(ecrModel: Model, completion: (ECRError?) -> Unit)
        fun addItemsToWarehouseDocument(ecrModel: Model, completion: (ECRError?) -> Unit)
        fun createWarehouseDocument(warehouseDocumentId: EntityId?, ecrModel: Model)
        fun addStockAmount(ecrModel: Model, warehouseDocumentItemEntity: WarehouseDocumentItemEntity?, completion: (ECRError?) -> Unit)
        fun addSingleItemToWarehouseDocument(ecrModel: Model, warehouseDocumentItem: WarehouseDocumentItemEntity, completion: (ECRError?) -> Unit)
        /**
         * Returns its BigDecimal? directly rather than through a completion.
         */
        fun findOldWarehouseDocumentItemQuantity(ecrModel: Model, warehouseDocumentItemEntity: WarehouseDocumentItemEntity?): BigDecimal?
    }

    interface BaseFragment : InventoryPresenter<InventoryView.BaseFragment> {
        fun openNewWarehouseDocumentDialog(entity: WarehouseDocumentEntity?, editable: Boolean)
        fun addDataTableColumns(dataTableWarehouseDocument: WarehouseDocumentDataTable)
    }
}
