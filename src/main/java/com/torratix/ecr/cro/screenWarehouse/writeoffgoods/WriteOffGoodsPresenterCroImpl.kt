/*
 * Presenters for the write-off screens. The outer class only hands its view to the base
 * implementation. The nested dialog presenter implements the dialog interface itself: it reports
 * use of the CRO ordinal number and has the view preset that number. It then creates the write-off
 * document through the model's document provider before telling the view to add its items.
 */
package com.torratix.ecr.cro.screenWarehouse.writeoffgoods

import com.torratix.ecr.screenWarehouse.warehouseDocument.writeoffgoods.WriteOffGoodsPresenter
import com.torratix.ecr.screenWarehouse.warehouseDocument.writeoffgoods.WriteOffGoodsPresenterImpl
import com.torratix.ecr.screenWarehouse.warehouseDocument.writeoffgoods.WriteOffGoodsView
import com.torratix.ecr.views.snacks.Snack
import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.entity.warehousedocument.WarehouseDocumentType

/**
 * @param view should be BaseFragment type
 */
class WriteOffGoodsPresenterCroImpl(private val view: WriteOffGoodsView.BaseFragment) :
    WriteOffGoodsPresenterImpl(view) {



    /**
     * This class is nested, not inner, so it holds no reference to an outer presenter and can be
     * built directly by the dialog fragment.
     */
    class WriteOffGoodsDialogCro(view: WriteOffGoodsView.WriteOffDialog) :
        WriteOffGoodsPresenter.WriteOffDialog {
        /**
         * The field starts from the non-null constructor argument, and setView never assigns null,
         * so the safe calls below never find a null view.
         */
        private var view: WriteOffGoodsView.WriteOffDialog? = view

        override fun useCroOrdinalNumber(): Boolean {
            return true
        }


        override fun setOrdinalNumber() {
           view?.presetOrdinalNumber()
        }


        /**
         * Does nothing when warehouseDocumentId is null. The view's document name is stored as
         * both the ordinal number and the name. On failure, the add callback shows the error's
         * message, or nothing if that message is null. On success, it asks the view to add the
         * items to the new document.
         */
        override fun createWarehouseDocument(warehouseDocumentId: EntityId?, ecrModel: Model) {
            val warehouseDocumentName = view?.getWarehouseDocumentName()
            val typeOfWriteOff = view?.getTypeOfWriteOffGoods()
            if (warehouseDocumentId != null)
                ecrModel.warehouseDocumentProvider.add(
                    id = warehouseDocumentId,
                    ordinalNumber = warehouseDocumentName,
                    name = warehouseDocumentName,
                    type = WarehouseDocumentType.WRITE_OFF_GOODS,
                    writeOffGoodsType = typeOfWriteOff,
                    date = view?.getDocumentDate(),
                    userId = ecrModel.userService.currentUser?._id
                ) { _, e ->
                    if (e != null) {
                        e.message?.let { view?.showSnackMessage(it, Snack.COLOR_ERROR) }
                    } else {
                        view?.addItemsToWarehouseDocument()
                    }
                }
        }

        /**
         * A null argument is ignored, and the previous view is kept.
         */
        override fun setView(view: WriteOffGoodsView.WriteOffDialog?) {
            if (view != null) {
                this.view = view
            }
        }

    }
}
