/*
 * Declares the presenter contracts for the transformation screen. One serves the fragment that
 * lists documents and one serves the dialog that creates a document, and each is tied through its
 * type argument to the matching view in TransformView.
 */
package com.torratix.ecr.screenWarehouse.warehouseDocument.transform

import com.torratix.ecr.BasePresenter
import com.torratix.ecr.screenWarehouse.warehouseDocument.WarehouseDocumentDataTable
import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.entity.warehousedocument.WarehouseDocumentEntity

interface TransformPresenter<T> : BasePresenter<T> {

    interface BaseFragment: TransformPresenter<TransformView.BaseFragment> {

        fun addDataTableColumns(dataTableWarehouseDocument: WarehouseDocumentDataTable)
        /**
         * With the defaults (null entity, editable true), callers can open the dialog with no
         * arguments. The implementation passes both values to the view unchanged.
         */
        fun openDialog(warehouseDocumentEntity: WarehouseDocumentEntity? = null, editable: Boolean = true)
    }

    interface TransformDialog : TransformPresenter<TransformView.TransformDialog> {
        fun createWarehouseDocument(warehouseDocumentId: EntityId?, ecrModel: Model)
    }
}
