/*
 * Presenters for the return-of-incoming-receipt screen: the outer class passes fragment requests
 * straight to its view, and the nested dialog presenter validates, saves and posts stock changes.
 * When the user saves, saveDocument runs the checks, then createReturnIncomingReceipt stores the
 * document header. If the header is stored, addItemsToWarehouseDocument compares the selected
 * items with the items already returned and adds, updates or deletes items to match. After each
 * item operation succeeds, addStockAmount adjusts stock. The dialog presenter's view is nullable,
 * so every view call is skipped while no view is set.
 */
package com.torratix.ecr.screenWarehouse.warehouseDocument.returnincomingreceipt

import com.torratix.ecr.R
import com.torratix.ecr.screenWarehouse.warehouseDocument.WarehouseDocumentDataTable
import com.torratix.ecr.utils.DateUtils
import com.torratix.ecr.views.snacks.Snack
import com.torratix.ecrmodel.MainThreadExecutor
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.entity.warehousedocument.WarehouseDocumentType
import com.torratix.ecrmodel.entity.warehousedocumentitem.WarehouseDocumentItemEntity
import java.math.BigDecimal
import java.util.Date

/**
 * Holds no state except the fragment view, which every method forwards to.
 */
open class ReturnIncomingReceiptPresenterImpl (private var view: ReturnIncomingReceiptView.BaseFragment)
    : ReturnIncomingReceiptPresenter.BaseFragment {


    override fun openDialog() {
        view.showCreateReturnIncomingReceiptDialog()
    }

    override fun addDataTableColumns(dataTableWarehouseDocument: WarehouseDocumentDataTable) {
        view.addDataTableColumns(dataTableWarehouseDocument)
    }

    /**
     * A null argument is ignored, so the presenter keeps the view it already had and never holds
     * null.
     */
    override fun setView(view: ReturnIncomingReceiptView.BaseFragment?) {
        if (view != null) {
            this.view = view
        }
    }

    //-------------------------------------------------------------------------------------------------------------//
    //-----------------------------------Create Return Incoming Receipt dialog-----------------------------------//
    //-------------------------------------------------------------------------------------------------------------//

    open class ReturnIncomingReceiptDialog(private var view: ReturnIncomingReceiptView.ReturnIncomingReceiptDialog?)
        : ReturnIncomingReceiptPresenter.ReturnIncomingReceiptDialog {


        /**
         * Unlike the outer setView, this accepts null; all later view calls then become no-ops.
         */
        override fun setView(view: ReturnIncomingReceiptView.ReturnIncomingReceiptDialog?) {
            this.view = view
        }

        /**
         * Fixed flags that tell the dialog to show a partner field and no ordinal number field.
         */
        override fun usePartner(): Boolean {
            return true
        }

        override fun useCroOrdinalNumber(): Boolean {
            return false
        }

        /**
         * The save button is disabled first and re-enabled on every early return. On the path that
         * reaches createReturnIncomingReceipt, it is left disabled here.
         */
        override fun saveDocument(ecrModel: Model) {
            view?.disableSaveButton()
            var valid = true

            // With no view, the safe-call yields null, the comparison is false, and the name
            // counts as valid.
            if (view?.getWarehouseDocumentName()?.isEmpty() == true) {
                view?.setWarehouseDocumentNameInputLayoutError(R.string.error_field_empty)
                valid = false
            } else {
                view?.removeWarehouseDocumentNameInputLayoutError()
            }

            // An empty selection only shows a snack; the name check above has already run, so both
            // errors can appear together.
            if (view?.isSelectedItemsListEmpty() == true) {
                view?.showSnack(R.string.incoming_receipt_empty_datatable_msg, Snack.COLOR_ERROR)
                valid = false
            }

            // This date check runs even when validation has already failed, and it returns before
            // the valid flag is read. Example: if the last inventory was on the 10th and the
            // document is dated the 5th, a warning is shown and nothing is saved.
            val lastInventoryDate = ecrModel.warehouseDocumentProvider.getLastInventoryDate()
            if (lastInventoryDate != null) {
                val documentDate = view?.getWarehouseDocumentDate()
                if (documentDate != null && documentDate.before(lastInventoryDate)) {
                    view?.showSnack(R.string.document_before_last_inventory_warning, Snack.COLOR_WARNING)
                    view?.enableSaveButton()
                    return
                }
            }

            if (valid) {
                // A second inventory check, against the date stored on the existing entity rather
                // than the date entered. It shows a dialog instead of a snack.
                val originalEntity = view?.getEntity()
                if (originalEntity != null) {
                    val lastInventoryDate = ecrModel.warehouseDocumentProvider.getLastInventoryDate()
                    if ((lastInventoryDate != null) && lastInventoryDate.after(originalEntity.warehouseDocumentDate)) {
                        view?.showInventoryWarningDialog()
                        view?.enableSaveButton()
                        return
                    }
                }
                createReturnIncomingReceipt(ecrModel)
            } else {
                view?.enableSaveButton()
                return
            }
        }

        /**
         * All values are read from the view now. The callback below reads view again, so it uses
         * whatever view is set when it runs.
         */
        override fun createReturnIncomingReceipt(ecrModel: Model) {
            val warehouseDocumentName = view?.getWarehouseDocumentName()
            val warehouseDocumentNote = view?.getWarehouseDocumentNote()
            val warehouseDocumentId = view?.getWarehouseDocumentId()
            val warehouseDocumentDate = view?.getWarehouseDocumentDate()
            val fromIdSelectedItem = view?.getSelectedItemsFromId()

            // Without a document id nothing is stored and the callback never runs.
            if (warehouseDocumentId != null) {
                ecrModel.warehouseDocumentProvider.add(
                    warehouseDocumentId,
                    warehouseDocumentName,
                    warehouseDocumentName,
                    WarehouseDocumentType.RETURN_INCOMING_RECEIPT,
                    null,
                    null,
                    warehouseDocumentDate,
                    null,
                    null,
                    null,
                    null,
                    view?.getWarehouseDocumentPartner()?._id,
                    view?.getWarehouseDocumentPartner()?.vatId,
                    view?.getWarehouseDocumentPartner()?.name,
                    view?.getWarehouseDocumentPartner()?.addressLine1,
                    view?.getWarehouseDocumentPartner()?.companyId,
                    null,
                    null,
                    null,
                    ecrModel.userService.getCurrentUser()?._id,
                    fromIdSelectedItem,
                    warehouseDocumentNote,
                    null,
                    null,
                    null
                ) { entity, exception ->
                    if (exception != null) {
                        // On failure no items are written, but onDocumentCreated below is still
                        // called.
                        view?.showErrorSnack(exception.message.toString(), Snack.COLOR_ERROR)
                    } else {
                        // Items are written only after the header succeeds, so they are never
                        // added to a document that failed to save.
                        addItemsToWarehouseDocument(ecrModel)
                        view?.showSnack(R.string.return_incoming_receipt_success, Snack.COLOR_SUCCESS)
                    }
                    // Called on both success and failure, after the item writes have been started;
                    // those writes finish in their own callbacks.
                    view?.onDocumentCreated()
                }
            }
        }
        override fun openPartnerDialog() {
            view?.openPartnerDialog()
        }

        override fun setOrdinalNumber() {
            view?.presetOrdinalNumber()
        }

        /**
         * Matches the current selection against items already returned, using each returned item's
         * linkedItemId and the _id of the selected source item. Example: selection A(_id 1, qty 3)
         * and B(_id 2); returned r1 linked to 1 and r3 linked to 5. A becomes changed as (r1, 3),
         * B becomes new, and r3 is deleted.
         */
        fun addItemsToWarehouseDocument(ecrModel: Model) {
            val newItems = ArrayList<ReturnIncomingReceiptItemSelection>()
            val changedItems = ArrayList<ReturnIncomingReceiptItemSelection>()
            val deletedItems = ArrayList<WarehouseDocumentItemEntity>()
            val selectedItems: List<ReturnIncomingReceiptItemSelection>? = view?.getSelectedItems()
            val returnedItems: List<WarehouseDocumentItemEntity>? = view?.getReturnedItems()
            val returnItemsDate: Date? = view?.getWarehouseDocumentDate()
            val tableId = view?.getWarehouseDocumentId()

            // Matching uses firstOrNull, so when several returned items link to the same source
            // item, only the first one is paired.
            selectedItems?.forEach { selectedItem ->
                val returnedItem = returnedItems?.firstOrNull { it.linkedItemId == selectedItem.warehouseDocumentItem._id }
                if (returnedItem == null) {
                    newItems.add(selectedItem)
                } else {
                    // The pair holds the already returned entity, so the update targets that
                    // entity and not the source item.
                    changedItems.add(
                        ReturnIncomingReceiptItemSelection(
                            returnedItem,
                            selectedItem.selectedQuantity
                        )
                    )
                }
            }

            // A returned item with no matching selection is removed, which undoes an earlier
            // return of that product.
            returnedItems?.forEach { returnedItem ->
                val selectedItem = selectedItems?.firstOrNull { it.warehouseDocumentItem._id == returnedItem.linkedItemId }
                if (selectedItem == null) {
                    deletedItems.add(returnedItem)
                }
            }

            // Handle new items
            newItems.forEach { newItem ->
                val isToday = returnItemsDate?.before(Date())
                // isToday is true when the document date is earlier than now, and null when there
                // is no date. The source item's _id is passed through so that later saves can
                // match this item again.
                ecrModel.warehouseDocumentItemProvider.add(
                    WarehouseDocumentItemEntity(),
                    tableId,
                    newItem.warehouseDocumentItem.productId,
                    newItem.warehouseDocumentItem.productName,
                    null,
                    null,
                    null,
                    newItem.warehouseDocumentItem.measuringUnitId,
                    newItem.warehouseDocumentItem.measuringUnitName,
                    newItem.selectedQuantity,
                    null,
                    null,
                    newItem.warehouseDocumentItem.grossCostPrice,
                    null,
                    newItem.warehouseDocumentItem.grossSellingPrice,
                    null,
                    null,
                    null,
                    null,
                    newItem.warehouseDocumentItem.inputVatPercentageRate,
                    newItem.warehouseDocumentItem.inputVatAmount,
                    newItem.warehouseDocumentItem._id,
                    isToday,
                    null,
                    null,
                    null
                ) { item, wdException ->
                    if (wdException == null) {
                        // Uses the default stock change, which is the quantity of the item the
                        // callback returns.
                        addStockAmount(ecrModel, item)
                    }
                }
            }

            // Handle changed items
            changedItems.forEach { newItem ->
                val isToday = returnItemsDate?.before(Date())
                // Only the quantity and the isToday flag are updated; every other field is passed
                // as null.
                ecrModel.warehouseDocumentItemProvider.update(
                    newItem.warehouseDocumentItem,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    newItem.selectedQuantity,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    isToday,
                    null,
                    null,
                    null
                ) { item, wdException ->
                    if (wdException == null) {
                        // The stock change is the new quantity minus the quantity of the item the
                        // callback returns. Example: 5 selected and 3 on the item gives +2.
                        addStockAmount(
                            ecrModel,
                            item,
                            newItem.selectedQuantity.subtract(item?.quantity)
                        )
                    }
                }
            }

            // Handle deleted items
            deletedItems.forEach { deletedItem ->
                ecrModel.warehouseDocumentItemProvider.deleteWarehouseDocumentItem(deletedItem, WarehouseDocumentType.RETURN_INCOMING_RECEIPT) { success ->
                    if (success) {
                        // Deleting reverses the item's full quantity. Example: quantity 4 gives a
                        // stock change of -4.
                        addStockAmount(ecrModel, deletedItem, deletedItem.quantity?.negate())
                    }
                }
            }
        }
        /**
         * The default stockChange is computed from the item, so callers pass a value only when the
         * change differs from the item's quantity.
         */
        fun addStockAmount(ecrModel: Model, warehouseDocumentItem: WarehouseDocumentItemEntity?, stockChange: BigDecimal? = warehouseDocumentItem?.quantity) {
            val warehouseDocumentDate = view?.getWarehouseDocumentDate()
            // Stock changes only when a view is set, the document date is known and not in the
            // future, and the item has a productId. A future-dated document leaves stock
            // untouched.
            if (view != null && warehouseDocumentDate != null && (warehouseDocumentDate <= DateUtils.now()) && warehouseDocumentItem?.productId != null) {
                ecrModel.stockProvider.updateStockAmount(warehouseDocumentItem.productId!!, stockChange) { _, updateException ->
                    if (updateException != null) {
                        MainThreadExecutor().execute { view?.showErrorSnack(updateException.message.toString(), Snack.COLOR_ERROR) }
                    }
                    // Runs whether or not the update failed, so the table is refreshed after every
                    // stock call. Both UI calls are sent through MainThreadExecutor.
                    MainThreadExecutor().execute { view?.invalidateDataTable() }
                }
            }
        }
    }
}
