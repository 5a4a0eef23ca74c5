/*
 * Implements the transformation presenters as thin relays to their views. The outer class passes
 * dialog and column requests to a fragment view that is never null. The nested dialog presenter
 * holds a nullable view, builds an ordinal number from the last transformation document and asks
 * the model's document provider to add the new document. The provider's callback then either shows
 * the error text in a snack or tells the view to add items, so this presenter calls
 * addItemsToWarehouseDocument only when the callback reports no error.
 */
package com.torratix.ecr.screenWarehouse.warehouseDocument.transform

import com.torratix.ecr.screenWarehouse.warehouseDocument.WarehouseDocumentDataTable
import com.torratix.ecr.screenWarehouse.warehouseDocument.WarehouseDocumentNumberBuilder
import com.torratix.ecr.views.snacks.Snack
import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.entity.warehousedocument.WarehouseDocumentAdapter
import com.torratix.ecrmodel.entity.warehousedocument.WarehouseDocumentEntity
import com.torratix.ecrmodel.entity.warehousedocument.WarehouseDocumentType

class TransformPresenterImpl: TransformPresenter.BaseFragment {

    private var view: TransformView.BaseFragment

    constructor(view: TransformView.BaseFragment) {
        this.view = view
    }

    override fun openDialog(warehouseDocumentEntity: WarehouseDocumentEntity?, editable: Boolean) {
        view.showTransformDialog(warehouseDocumentEntity, editable)
    }

    override fun addDataTableColumns(dataTableWarehouseDocument: WarehouseDocumentDataTable) {
        view.addDataTableColumns(dataTableWarehouseDocument)
    }

    /**
     * A null argument is ignored, so the presenter keeps its last non-null view.
     */
    override fun setView(view: TransformView.BaseFragment?) {
        if (view != null) this.view = view
    }

    companion object {
        val TAG: String = "TransformPresenterImpl"
    }

    class TransformDialog: TransformPresenter.TransformDialog {

        private var view: TransformView.TransformDialog?

        constructor(view: TransformView.TransformDialog?) {
            this.view = view
        }

        /**
         * Nothing is added when warehouseDocumentId is null, although the lookup of the last
         * document and the number building still run first. The name and date are read from the
         * view as it stands when this runs, and each is null if the view is null.
         */
        override fun createWarehouseDocument(warehouseDocumentId: EntityId?, ecrModel: Model) {
            val warehouseDocumentAdapter = WarehouseDocumentAdapter()
            val lastWarehouseDocument: WarehouseDocumentEntity? = warehouseDocumentAdapter.findLastWarehouseDocumentsByType(WarehouseDocumentType.TRANSFORMATION)
            // Null when the view or its context is null, and in that case the document is added
            // without an ordinal number.
            val ordinalNumber: String? = view?.provideContext()?.let { WarehouseDocumentNumberBuilder(it).buildWarehouseOrdinalNumber(lastWarehouseDocument, WarehouseDocumentType.TRANSFORMATION) }
            val documentName: String? = view?.getWarehouseDocumentName()
            warehouseDocumentId?.let {
                // On error, a snack appears only if the error has a message, so an error whose
                // message is null shows nothing.
                ecrModel.warehouseDocumentProvider.add(
                    id = it,
                    name = documentName,
                    ordinalNumber = ordinalNumber,
                    type = WarehouseDocumentType.TRANSFORMATION,
                    date = view?.getDocumentDate(),
                    userId = ecrModel.userService.currentUser?._id
                ) { warehouseDocumentEntity,error ->
                    if (error != null) error.message?.let { view?.showSnackMessage(it, Snack.COLOR_ERROR) }
                    else view?.addItemsToWarehouseDocument()
                }}
        }

        /**
         * Unlike the outer presenter, this one accepts null. Once the view is null, every view
         * call in createWarehouseDocument is skipped through the safe calls.
         */
        override fun setView(view: TransformView.TransformDialog?) {
            this.view = view
        }

    }
}
