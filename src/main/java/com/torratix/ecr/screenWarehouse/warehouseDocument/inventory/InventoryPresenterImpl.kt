/*
 * Presenters for the inventory screens pass user actions to their views and save inventory
 * warehouse documents through the model. The base-fragment presenter and the header presenter only
 * forward calls to the view, filling in defaults for dialog values the view does not have. The
 * dialog presenter first saves or updates the document header, and in that callback saves the
 * items. After each item saves, it adjusts that product's stock by the item's inventory
 * difference. Errors from these steps reach one completion, which either closes the dialog or
 * re-enables saving and shows an error snack. Each presenter keeps its view as mutable state,
 * replaced through setView, and reads the entered data from it at the moment of saving.
 */
package com.torratix.ecr.screenWarehouse.warehouseDocument.inventory

import com.torratix.ecr.screenWarehouse.warehouseDocument.WarehouseDocumentDataTable
import com.torratix.ecr.views.snacks.Snack
import com.torratix.ecrmodel.ECRError
import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.entity.warehousedocument.WarehouseDocumentEntity
import com.torratix.ecrmodel.entity.warehousedocument.WarehouseDocumentType
import com.torratix.ecrmodel.entity.warehousedocumentitem.WarehouseDocumentItemEntity
import java.math.BigDecimal
import java.util.Date

/**
 * Inventory Pattern Presenter Implementation
 */
open class InventoryPresenterImpl(private var view: InventoryView.BaseFragment): InventoryPresenter.BaseFragment {

    /**
     * A null view is ignored, so this presenter keeps the view it was built with; the nested
     * presenters below accept null instead.
     */
    override fun setView(view: InventoryView.BaseFragment?) {
        if (view != null) {
            this.view = view
        }
    }

    /**
     * The view alone decides how the dialog looks and whether its fields can be edited.
     */
    override fun openNewWarehouseDocumentDialog(entity: WarehouseDocumentEntity?, editable: Boolean) {
        view.showNewWarehouseDocumentDialog(entity, editable)
    }

    override fun addDataTableColumns(dataTableWarehouseDocument: WarehouseDocumentDataTable) {
        view.addDataTableColumns(dataTableWarehouseDocument)

    }

    /**
     * Presenter for the document header. Its view is nullable, so every call is skipped while no
     * view is attached.
     */
    class WarehouseDocumentHeader(private var view: InventoryView.WarehouseDocumentHeader?):
        InventoryPresenter.WarehouseDocumentHeader {

        override fun setView(view: InventoryView.WarehouseDocumentHeader?) {
            this.view = view
        }

        /**
         * Reads the current header state back from the view and reopens the dialog with it. When
         * values are missing, the dialog is editable and both dates are the current time, so a
         * header with no loaded document opens an editable dialog dated now.
         */
        override fun showInventoryDialog() {
            view?.showInventoryDialog(
                warehouseDocumentEntity = view?.getEntity(),
                isEditable = view?.getIsEditable() ?: true,
                inventoryName = view?.getInventoryName(),
                inventoryNote = view?.getInventoryNote(),
                dateOnWarehouseDocument = view?.getDateOnWarehouseDocument() ?: Date(),
                initialDate = view?.getInitialDate() ?: Date()
            )
        }

        override fun setOrdinalNumber() {
            view?.presetOrdinalNumber()
        }

        /**
         * Always false, whatever the view holds.
         */
        override fun useCroOrdinalNumber(): Boolean {
            return false
        }
    }

    /**
     * The setter of view is renamed for the JVM because its default name, setView, would clash
     * with the overridden setView of the same signature.
     */
    open class InventoryDialog(@set:JvmName("assignView") var view: InventoryView.InventoryDialog?):
        InventoryPresenter.InventoryDialog {

        override fun setView(view: InventoryView.InventoryDialog?) {
            this.view = view
        }

        override fun createWarehouseDocument(
            warehouseDocumentId: EntityId?,
            ecrModel: Model
        ) {

            with(ecrModel) {
                val warehouseDocumentName = view?.getWarehouseInventoryName()
                val note = view?.getWarehouseInventoryNote()
                val intradocumentDate = view?.getWarehouseDocumentDate()

                // Nothing is saved when no id is given. The entered name also serves as the
                // ordinal number. A header error without a message shows nothing and leaves the
                // dialog as it is.
                warehouseDocumentId?.let {
                    warehouseDocumentProvider.add(
                            id = warehouseDocumentId,
                            name = warehouseDocumentName,
                            ordinalNumber = warehouseDocumentName,
                            type = WarehouseDocumentType.INVENTORY,
                            date = intradocumentDate,
                            userId = userService.getCurrentUser()?._id,
                            note = note,
                            completion = { _: WarehouseDocumentEntity?, error: ECRError? ->
                                if (error != null)
                                    error.message?.let { message ->
                                        view?.showSnackMessage(message, Snack.COLOR_ERROR)
                                    }
                                else
                                    addItemsToWarehouseDocument(ecrModel) {
                                        // A null result means the item saves and stock updates
                                        // recorded no error, so the dialog can close; otherwise
                                        // the save button is enabled again so the user can retry.
                                        if (it == null)
                                            view?.showClosingDialog()
                                        else {
                                            view?.enableSaveButton()
                                            view?.showSnackMessage(message = it.message ?: "",color = Snack.COLOR_ERROR)
                                        }
                                    }
                            }
                    )
                }
            }
        }

        /**
         * Saves the inventory items one by one, and after each successful save adjusts stock by
         * that item's inventory difference.
         */
        override fun addItemsToWarehouseDocument(ecrModel: Model, completion: (ECRError?) -> Unit) {
            // Shared by all item callbacks. Each failure, whether from saving an item or from its
            // stock update, overwrites it, so only the last recorded error reaches completion.
            var resultError: ECRError? = null
            // Every item of the inventory, not only the lines a filter leaves in the table, is
            // saved against the view's inventory id rather than the id passed to
            // createWarehouseDocument. The view must already hold that id for the items to link to
            // the new document.
            view?.getWarehouseInventoryItems()?.forEach { warehouseDocumentItemEntity ->
                ecrModel.warehouseDocumentItemProvider.add(
                    entity = warehouseDocumentItemEntity,
                    warehouseDocumentId = view?.getWarehouseInventoryId(),
                    productId = warehouseDocumentItemEntity.productId,
                    productName = warehouseDocumentItemEntity.productName,
                    measuringUnitId = warehouseDocumentItemEntity.measuringUnitId,
                    measuringUnitName = warehouseDocumentItemEntity.measuringUnitName,
                    quantity = warehouseDocumentItemEntity.quantity,
                    stockQuantity = warehouseDocumentItemEntity.stockQuantity,
                    netCostPrice = warehouseDocumentItemEntity.grossCostPrice,
                    grossSellingPrice = warehouseDocumentItemEntity.grossSellingPrice,
                    completion = { warehouseDocumentItem, error: ECRError? ->
                        if (error == null)
                            addStockAmount(ecrModel, warehouseDocumentItem) { if (it != null) resultError = it }
                        else
                            resultError = error      }
                )
            }
            // Called once after the loop, with whatever the callbacks have recorded by then; with
            // no view or no items it receives null.
            completion(resultError)
        }

        /**
         * Turns an existing draft into a finished inventory. It saves the current name, date, note
         * and user with draft set to false, then saves the items. A null entity makes the call do
         * nothing.
         */
        override fun updateDraftToInventory(
            warehouseDocumentEntity: WarehouseDocumentEntity?,
            ecrModel: Model
        ) {

            with(ecrModel) {
                warehouseDocumentEntity?.let {
                    warehouseDocumentProvider.update(
                            document = warehouseDocumentEntity,
                            name = view?.getWarehouseInventoryName(),
                            warehouseDocumentDate = view?.getWarehouseDocumentDate(),
                            userId = userService.getCurrentUser()?._id,
                            note = view?.getWarehouseInventoryNote(),
                            draft = false,
                            completion = { _: WarehouseDocumentEntity?, error: ECRError? ->
                                if (error != null)
                                    error.message?.let { message ->
                                        view?.showSnackMessage(message, color = Snack.COLOR_ERROR)
                                    }
                                else
                                    updateItemsFromDraftToInventory(ecrModel) {
                                        // Handles the outcome as in createWarehouseDocument: close
                                        // on success, otherwise enable saving and show the error.
                                        if (it == null)
                                            view?.showClosingDialog()
                                        else {
                                            view?.enableSaveButton()
                                            view?.showSnackMessage(message = it.message ?: "",color = Snack.COLOR_ERROR)
                                        }
                                    }
                            }
                    )
                }
            }
        }

        /**
         * Items that already have an _id were stored with the draft and are updated in place,
         * including their removed flag. Items without one were added while editing and are
         * inserted through addSingleItemToWarehouseDocument. Either way, a successful save is
         * followed by a stock adjustment.
         */
        override fun updateItemsFromDraftToInventory(ecrModel: Model, completion: (ECRError?) -> Unit) {
            var resultError: ECRError? = null
            view?.getWarehouseInventoryItems()?.let { warehouseDocumentItemList ->

                if (warehouseDocumentItemList.isNotEmpty())
                    warehouseDocumentItemList.forEach { warehouseDocumentItemEntity ->
                        if (warehouseDocumentItemEntity._id != null) {
                            findOldWarehouseDocumentItemQuantity(ecrModel, warehouseDocumentItemEntity)

                            ecrModel.warehouseDocumentItemProvider.update(
                                    entity = warehouseDocumentItemEntity,
                                    productId = warehouseDocumentItemEntity.productId,
                                    productName = warehouseDocumentItemEntity.productName,
                                    measuringUnitId = warehouseDocumentItemEntity.measuringUnitId,
                                    measuringUnitName = warehouseDocumentItemEntity.measuringUnitName,
                                    quantity = warehouseDocumentItemEntity.quantity,
                                    stockQuantity = warehouseDocumentItemEntity.stockQuantity,
                                    removed = warehouseDocumentItemEntity.removed,
                                    completion = { warehouseDocumentItemEntity, error: ECRError? ->
                                        if (error == null)
                                            addStockAmount(ecrModel, warehouseDocumentItemEntity) { if (it != null) resultError = it }
                                        else
                                            resultError = error      }
                            )
                        } else
                            addSingleItemToWarehouseDocument(ecrModel, warehouseDocumentItemEntity) { if (it != null) resultError = it }
                }
            }
            // An empty list, or no view, yields null, which the callers treat as success.
            completion(resultError)
        }

        override fun addSingleItemToWarehouseDocument(ecrModel: Model, warehouseDocumentItem: WarehouseDocumentItemEntity, completion: (ECRError?) -> Unit) {

            var resultError: ECRError? = null
            // The new item is linked to the inventory id the view holds, not to any document id
            // stored on the item itself.
            val warehouseInventoryId = view?.getWarehouseInventoryId()

            ecrModel.warehouseDocumentItemProvider.add(
                    entity = warehouseDocumentItem,
                    warehouseDocumentId = warehouseInventoryId,
                    productId = warehouseDocumentItem.productId,
                    productName = warehouseDocumentItem.productName,
                    measuringUnitId = warehouseDocumentItem.measuringUnitId,
                    measuringUnitName = warehouseDocumentItem.measuringUnitName,
                    quantity = warehouseDocumentItem.quantity,
                    stockQuantity = warehouseDocumentItem.stockQuantity,
                    netCostPrice = warehouseDocumentItem.grossCostPrice,
                    grossSellingPrice = warehouseDocumentItem.grossSellingPrice,
                    completion = { entity, error: ECRError? ->
                        if (error != null) {
                            // Unlike the other item paths, this one shows the failure itself
                            // before passing it to completion.
                            view?.showSnackMessage(error.message.toString(), color = Snack.COLOR_ERROR)
                            resultError = error
                        } else
                            addStockAmount(ecrModel, entity) { resultError = it }
                    }
            )

            // The result is null unless the add callback or the stock update callback has recorded
            // an error by the time this line runs.
            completion(resultError)
        }

        /**
         * Returns the inventory difference stored for the same product
         * in the item's warehouse document, or null if there is none.
         */
        override fun findOldWarehouseDocumentItemQuantity(
            ecrModel: Model,
            warehouseDocumentItemEntity: WarehouseDocumentItemEntity?
        ): BigDecimal? {
            // Yields null when the item or its document id is null, when find returns null, or
            // when no stored item shares the productId. For example, stored items for products A
            // and B with differences 2 and -1 make an item for B return -1. Only the first match
            // counts.
            warehouseDocumentItemEntity?.warehouseDocumentId?.let { warehouseDocumentId ->
                with(ecrModel.warehouseDocumentItemProvider.find(warehouseDocumentId = warehouseDocumentId)){
                    this?.forEach { warehouseDocumentItem ->
                        if (warehouseDocumentItemEntity.productId == warehouseDocumentItem.productId)
                            return warehouseDocumentItem.inventoryDifference
                    }
                }
            }
            return null
        }

        /**
         * Adds the item's inventory difference to the stock amount of its product.
         */
        override fun addStockAmount(
            ecrModel: Model,
            warehouseDocumentItemEntity: WarehouseDocumentItemEntity?,
            completion: (ECRError?) -> Unit
        ) {
            // Starts as null, so an item with no product id or no inventory difference leaves
            // stock untouched and completion gets null.
            var resultError: ECRError? = null
            warehouseDocumentItemEntity?.let {
                val productId = it.productId
                val inventoryDifference = it.inventoryDifference
                // Example: an item whose difference is -3 asks the stock provider to apply -3 to
                // that product's amount. Only an error reported by that callback is passed on.
                if (productId != null && inventoryDifference != null) {
                    ecrModel.stockProvider.updateStockAmount(
                        productId = productId,
                        differenceAmount = inventoryDifference
                    ) { _, error ->
                        if (error != null)
                            resultError = error
                    }
                }
            }
            completion(resultError)
        }

        /**
         * Always false here too, the same as the header presenter.
         */
        override fun useCroOrdinalNumber(): Boolean {
            return false
        }
    }
}
