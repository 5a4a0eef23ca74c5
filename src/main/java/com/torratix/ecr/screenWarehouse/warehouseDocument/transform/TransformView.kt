/*
 * Declares what the transformation presenters may ask of their views. The fragment shows the
 * dialog and sets up the table columns. The dialog supplies the document date, the name and an
 * Android Context for numbering, and it reports results through snacks or by moving on to item
 * entry.
 */
package com.torratix.ecr.screenWarehouse.warehouseDocument.transform

import android.content.Context
import com.torratix.ecr.BaseView
import com.torratix.ecr.screenWarehouse.warehouseDocument.WarehouseDocumentDataTable
import com.torratix.ecrmodel.entity.warehousedocument.WarehouseDocumentEntity
import java.util.Date

interface TransformView {

    interface BaseFragment: BaseView<TransformPresenter.BaseFragment> {
        fun showTransformDialog(warehouseDocumentEntity: WarehouseDocumentEntity?, editable: Boolean)
        fun deleteTransformation(documentEntity: WarehouseDocumentEntity)
        fun addDataTableColumns(dataTableWarehouseDocuments: WarehouseDocumentDataTable)
    }

    interface TransformDialog: BaseView<TransformPresenter.TransformDialog> {
        fun addItemsToWarehouseDocument()
        fun getDocumentDate(): Date?
        fun getWarehouseDocumentName(): String?
        fun isInTrainingMode(): Boolean
        fun saveDocument()
        fun provideContext(): Context?
        fun showSnackMessage(message: String, color: Int)
    }
}
