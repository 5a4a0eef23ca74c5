/*
 * Presenters for the Cro inventory screens. InventoryDialogCro reads the name, note and date
 * entered in the dialog. It then either adds a new inventory document or turns an existing draft
 * into a final one, writes the items, and on success asks the view to show its closing dialog.
 * WarehouseDocumentHeaderCro only forwards header values from its view into the inventory dialog.
 * Both return true from useCroOrdinalNumber.
 */
package com.torratix.ecr.cro.screenWarehouse.inventory

import com.torratix.ecr.screenWarehouse.warehouseDocument.inventory.InventoryPresenter
import com.torratix.ecr.screenWarehouse.warehouseDocument.inventory.InventoryPresenterImpl
import com.torratix.ecr.screenWarehouse.warehouseDocument.inventory.InventoryView
import com.torratix.ecr.views.snacks.Snack
import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.entity.warehousedocument.WarehouseDocumentEntity
import com.torratix.ecrmodel.entity.warehousedocument.WarehouseDocumentType
import java.util.Date

class InventoryPresenterCroImpl(private val view: InventoryView.BaseFragment) : InventoryPresenterImpl(view) {
    class InventoryDialogCro(view: InventoryView.InventoryDialog?) : InventoryPresenterImpl.InventoryDialog(view), InventoryPresenterCro.InventoryDialogCro {
        /**
         * Does nothing when warehouseDocumentId is null. The inventory name is passed for both of
         * the first two text arguments of add. The user id is null when there is no current user.
         */
        override fun createWarehouseDocument(warehouseDocumentId: EntityId?, ecrModel: Model) {
            val inventoryName = view?.getWarehouseInventoryName()
            val inventoryNote = view?.getWarehouseInventoryNote()
            val dateOnWarehouseDocument = view?.getWarehouseDocumentDate()

            warehouseDocumentId?.let {
                ecrModel.warehouseDocumentProvider.add(
                    it,
                    inventoryName,
                    inventoryName,
                    WarehouseDocumentType.INVENTORY,
                    date = dateOnWarehouseDocument,
                    userId = ecrModel.userService.currentUser?._id,
                    note = inventoryNote
                ) { _, ecrError ->
                    if (ecrError != null) {
                        // If the provider error has a null message, no snack appears and the save
                        // button is not re-enabled.
                        ecrError.message?.let {
                            view?.showSnackMessage(it, Snack.COLOR_ERROR)
                        }
                    } else {
                        // Items are added only after the document itself has been stored. A null
                        // result means success and opens the closing dialog. Any error re-enables
                        // the save button and shows the error.
                        addItemsToWarehouseDocument(ecrModel) {
                            if (it == null) {
                                view?.showClosingDialog()
                            } else {
                                view?.enableSaveButton()
                                view?.showSnackMessage(it.message ?: "", Snack.COLOR_ERROR)
                            }
                        }
                    }
                }
            }
        }

        /**
         * Follows the same steps as createWarehouseDocument, but updates the given draft with
         * draft = false and then moves its items over. A null entity means nothing happens.
         */
        override fun updateDraftToInventory(
            warehouseDocumentEntity: WarehouseDocumentEntity?,
            ecrModel: Model
        ) {
            val inventoryName = view?.getWarehouseInventoryName()
            val inventoryNote = view?.getWarehouseInventoryNote()
            val dateOnWarehouseDocument = view?.getWarehouseDocumentDate()

            warehouseDocumentEntity?.let {
                ecrModel.warehouseDocumentProvider.update(
                    it,
                    inventoryName,
                    inventoryName,
                    warehouseDocumentDate = dateOnWarehouseDocument,
                    userId = ecrModel.userService.currentUser?._id,
                    note = inventoryNote,
                    draft = false
                ) { _, ecrError ->
                    if (ecrError != null) {
                        ecrError.message?.let {
                            view?.showSnackMessage(it, Snack.COLOR_ERROR)
                        }
                    } else {
                        // This step runs only after the draft header update has succeeded. A null
                        // result means every item was moved, so the closing dialog is shown.
                        updateItemsFromDraftToInventory(ecrModel) {
                            if (it == null) {
                                view?.showClosingDialog()
                            } else {
                                view?.enableSaveButton()
                                view?.showSnackMessage(it.message ?: "", Snack.COLOR_ERROR)
                            }
                        }
                    }
                }
            }
        }

        override fun useCroOrdinalNumber(): Boolean = true
    }

    /**
     * Declared open and keeps its view in a var so that setView can replace it later.
     */
    open class WarehouseDocumentHeaderCro(private var view: InventoryView.WarehouseDocumentHeader) : InventoryPresenter.WarehouseDocumentHeader {
        override fun setOrdinalNumber() {
            // Presetting the ordinal number is left entirely to the view.
            view?.presetOrdinalNumber()
        }

        override fun setView(view: InventoryView.WarehouseDocumentHeader?) {
            // A null argument keeps the current view instead of clearing it.
            this.view = view ?: this.view
        }

        override fun showInventoryDialog() {
            // Gathers every value from the same view. Missing values fall back as follows:
            // editable becomes true, and both dates become the current time at this call.
            view?.showInventoryDialog(
                warehouseDocumentEntity = view?.getEntity(),
                isEditable = view?.getIsEditable() ?: true,
                inventoryName = view?.getInventoryName(),
                inventoryNote = view?.getInventoryNote(),
                dateOnWarehouseDocument = view?.getDateOnWarehouseDocument() ?: Date(),
                initialDate = view?.getInitialDate() ?: Date()
            )
        }

        override fun useCroOrdinalNumber(): Boolean = true
    }
}
