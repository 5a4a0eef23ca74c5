/*
 * Implements the write-off presenters as relays between the views and the model's warehouse
 * document provider. The open outer class passes dialog and column requests to a view that setView
 * never replaces with null. The nested dialog presenter reads the name, write-off type and date
 * from its nullable view and adds a WRITE_OFF_GOODS document with no ordinal number. On a
 * successful callback it hands control back to the view to add items. Ordinal numbering is left to
 * the view through presetOrdinalNumber.
 */
package com.torratix.ecr.screenWarehouse.warehouseDocument.writeoffgoods

import com.torratix.ecr.screenWarehouse.warehouseDocument.WarehouseDocumentDataTable
import com.torratix.ecr.views.snacks.Snack
import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.entity.warehousedocument.WarehouseDocumentEntity
import com.torratix.ecrmodel.entity.warehousedocument.WarehouseDocumentType

open class WriteOffGoodsPresenterImpl : WriteOffGoodsPresenter.BaseFragment {

    private var view: WriteOffGoodsView.BaseFragment
    constructor(view: WriteOffGoodsView.BaseFragment) {
        this.view = view

    }

    override fun openDialog(warehouseDocumentEntity: WarehouseDocumentEntity?, editable: Boolean) {
        view.showWriteOffDialog(warehouseDocumentEntity, editable)
    }

    override fun addDataTableColumns(dataTableWarehouseDocument: WarehouseDocumentDataTable) {
        view.addDataTableColumns(dataTableWarehouseDocument)
    }

    /**
     * A null argument leaves the current view in place.
     */
    override fun setView(view: WriteOffGoodsView.BaseFragment?) {
        if (view != null) this.view = view
    }

    class WriteOffGoodsDialog: WriteOffGoodsPresenter.WriteOffDialog {

        private var view: WriteOffGoodsView.WriteOffDialog?

        override fun useCroOrdinalNumber(): Boolean {
            return false
        }

        constructor(view: WriteOffGoodsView.WriteOffDialog?) {
            this.view = view
        }

        /**
         * Returns without adding anything when warehouseDocumentId is null. If the view is null,
         * the name, write-off type and date are all passed as null. An error is shown as a snack
         * only when it carries a message.
         */
        override fun createWarehouseDocument(warehouseDocumentId: EntityId?, ecrModel: Model) {
            val documentName: String? = view?.getWarehouseDocumentName()
            val typeOfWriteOffGoods = view?.getTypeOfWriteOffGoods()
            warehouseDocumentId?.let {
                ecrModel.warehouseDocumentProvider.add(
                    id = it,
                    name = documentName,
                    ordinalNumber = null,
                    type = WarehouseDocumentType.WRITE_OFF_GOODS,
                    writeOffGoodsType = typeOfWriteOffGoods,
                    date = view?.getDocumentDate(),
                    userId = ecrModel.userService.currentUser?._id
                ) { warehouseDocumentEntity, error ->
                    if (error != null) error.message?.let { view?.showSnackMessage(it, Snack.COLOR_ERROR) }
                    else view?.addItemsToWarehouseDocument()
                }
            }

        }

        override fun setOrdinalNumber() {
            view?.presetOrdinalNumber()
        }

        override fun setView(view: WriteOffGoodsView.WriteOffDialog?) {
            this.view = view
        }

    }
}
