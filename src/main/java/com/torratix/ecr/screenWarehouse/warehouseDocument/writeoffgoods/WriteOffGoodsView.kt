/*
 * Declares the views the write-off presenters drive. The fragment shows the write-off dialog and
 * sets up the table columns. The dialog supplies the document's name, date and write-off type,
 * presets its ordinal number on request, and reports results through snacks or by moving on to
 * adding items.
 */
package com.torratix.ecr.screenWarehouse.warehouseDocument.writeoffgoods

import com.torratix.ecr.BaseView
import com.torratix.ecr.screenWarehouse.warehouseDocument.WarehouseDocumentDataTable
import com.torratix.ecrmodel.entity.warehousedocument.TypeOfWriteOfGoods
import com.torratix.ecrmodel.entity.warehousedocument.WarehouseDocumentEntity
import java.util.Date

interface WriteOffGoodsView {

    interface BaseFragment: BaseView<WriteOffGoodsPresenter.BaseFragment> {
        fun showWriteOffDialog(warehouseDocumentEntity: WarehouseDocumentEntity?, editable: Boolean)
        fun addDataTableColumns(dataTableWarehouseDocuments: WarehouseDocumentDataTable)

    }

    interface WriteOffDialog: BaseView<WriteOffGoodsPresenter.WriteOffDialog> {
        fun getTypeOfWriteOffGoods(): TypeOfWriteOfGoods?
        fun presetOrdinalNumber()
        fun getDocumentDate(): Date?
        fun getWarehouseDocumentName(): String?
        fun addItemsToWarehouseDocument()
        fun showSnackMessage(message: String, color: Int)
    }
}
