/*
 * Declares the presenter contracts for writing off goods, in the same shape as the transformation
 * ones. A fragment presenter opens the dialog and sets up columns, and a dialog presenter creates
 * the document and handles its ordinal number.
 */
package com.torratix.ecr.screenWarehouse.warehouseDocument.writeoffgoods

import com.torratix.ecr.BasePresenter
import com.torratix.ecr.screenWarehouse.warehouseDocument.WarehouseDocumentDataTable
import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.entity.warehousedocument.WarehouseDocumentEntity

interface WriteOffGoodsPresenter<T> : BasePresenter<T> {

    interface BaseFragment: WriteOffGoodsPresenter<WriteOffGoodsView.BaseFragment> {
        fun addDataTableColumns(dataTableWarehouseDocument: WarehouseDocumentDataTable)
        fun openDialog(warehouseDocumentEntity: WarehouseDocumentEntity? = null, editable: Boolean = true)
    }

    interface WriteOffDialog: WriteOffGoodsPresenter<WriteOffGoodsView.WriteOffDialog> {
        fun createWarehouseDocument(warehouseDocumentId: EntityId?, ecrModel: Model)
        fun setOrdinalNumber()
        /**
         * Reports whether that ordinal numbering should be used. The implementation shown always
         * returns false.
         */
        fun useCroOrdinalNumber(): Boolean
    }
}
