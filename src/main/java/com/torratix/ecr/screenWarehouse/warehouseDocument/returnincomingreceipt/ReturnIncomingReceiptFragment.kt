/*
 * Lists return-incoming-receipt warehouse documents in a data table and lets the user create,
 * view, edit, print and soft-delete them, with each action offered only when the current user has
 * the matching permission. The presenter is created in onCreate, unless setPresenter already
 * supplied one, and it adds the table columns. setDataTable wires the row actions, which open
 * ReturnIncomingReceiptDialogFragment as editable or read-only. Documents dated before the
 * warehouse provider's last inventory date cannot be edited or deleted. A confirmed delete marks
 * the document deleted, posts negated quantities of its updated items to the stock provider, and
 * refreshes the table.
 */
package com.torratix.ecr.screenWarehouse.warehouseDocument.returnincomingreceipt

import android.os.Bundle
import android.view.View
import com.torratix.ecr.MainActivity
import com.torratix.ecr.MainDrawer
import com.torratix.ecr.R
import com.torratix.ecr.fragments.BaseViewStubFragment
import com.torratix.ecr.hostActivity
import com.torratix.ecr.print.PrintingBroadcasts
import com.torratix.ecr.screenWarehouse.warehouseDocument.WarehouseDocumentDataTable
import com.torratix.ecr.screenWarehouse.warehouseDocument.WarehouseDocumentDateFilter
import com.torratix.ecr.screenWarehouse.warehouseDocument.WarehouseDocumentViewModel
import com.torratix.ecr.views.ConfirmDeleteDialog
import com.torratix.ecr.views.NotificationDialog
import com.torratix.ecr.views.datatable.DataTable
import com.torratix.ecr.views.snacks.Snack
import com.torratix.ecrmodel.MainThreadExecutor
import com.torratix.ecrmodel.entity.warehousedocument.WarehouseDocumentEntity
import com.torratix.ecrmodel.entity.warehousedocument.WarehouseDocumentType
import com.torratix.ecrmodel.user.AppPermission
import kotlinx.android.synthetic.main.fragment_incoming_receipt.*
import java.math.BigDecimal
import java.util.Date
import java.util.UUID

/****
 *
 * This fragment holds data for the container of Return Incoming Receipt
 *
 */
open class ReturnIncomingReceiptFragment : BaseViewStubFragment(), ReturnIncomingReceiptView.BaseFragment {

    companion object {
        /**
         * Prefix for the fragment-manager tags of the dialogs this fragment shows.
         */
        const val TAG = "ReturnIncomingReceiptFrag"
    }

    /**
     * Either created in onCreate or injected earlier through setPresenter.
     */
    private lateinit var presenter: ReturnIncomingReceiptPresenter.BaseFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        // Keeps a presenter injected through setPresenter before onCreate, instead of replacing it
        // with a new one.
        if (!this::presenter.isInitialized) {
            presenter = createPresenter()
        }
        // The presenter is assigned before super.onCreate, so it already exists when later
        // lifecycle callbacks use it.
        super.onCreate(savedInstanceState)
    }

    override fun getViewStubLayoutResource(): Int {
        return R.layout.fragment_incoming_receipt
    }

    override fun addDataTableColumns(dataTableWarehouseDocument: WarehouseDocumentDataTable) {
        dataTableWarehouseDocuments.addColumns(
            DataTable.Column(dataTableWarehouseDocuments, getString(R.string.incoming_receipt_number))
                .text { it: WarehouseDocumentEntity -> it.warehouseDocumentNumber ?: "-"},
            DataTable.Column(dataTableWarehouseDocuments, getString(R.string.return_incoming_receipt_date))
                .text { it: WarehouseDocumentEntity -> context?.let { _context -> dateFormatter.formatShortDate(_context, it.warehouseDocumentDate ?: Date()) } ?: "" },
            DataTable.ActionsColumn(dataTableWarehouseDocuments)
        )
    }

    override fun showCreateReturnIncomingReceiptDialog(
        returnIncomingReceiptEntity: WarehouseDocumentEntity?,
        isEditable: Boolean?
    ) {
        // A null isEditable falls back to true, so the dialog opens editable unless the caller
        // passes false.
        val dialog = ReturnIncomingReceiptDialogFragment(returnIncomingReceiptEntity = returnIncomingReceiptEntity, isEditable = isEditable ?: true)
        // The random UUID suffix gives every dialog a distinct tag, so a second dialog never
        // reuses the first one's tag.
        dialog.show(parentFragmentManager, TAG + "ReturnIncomingReceiptDialog" + UUID.randomUUID())
        // Sets this fragment as the dialog's target, with request code 0.
        dialog.setTargetFragment(this, 0)
    }


    override fun setPresenter(presenter: ReturnIncomingReceiptPresenter.BaseFragment) {
        this.presenter = presenter
    }


    override fun createPresenter(): ReturnIncomingReceiptPresenter.BaseFragment {
        return ReturnIncomingReceiptPresenterImpl(this)
    }

    open override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The navigation drawer is locked while this screen is shown.
        hostActivity().mainDrawer.configure(MainDrawer.Behavior.LOCKED)
        setWareHouseDocumentDateFilter()
        setDataTable()

        // The create button needs the create/edit permission; with it, any host that is not
        // MainActivity shows the button, and MainActivity shows it only when canUseEcr() is true.
        if ((context !is MainActivity || (context as MainActivity).canUseEcr()) &&
            ecrModel.userService.currentUserHasPermission(AppPermission.CREATE_EDIT_RETURN_TO_SUPPLIER)) {
            createNewWarehouseDocument?.visibility = View.VISIBLE

            // Only reached when the create permission check passed, so the click always goes to
            // the presenter's openDialog.
            createNewWarehouseDocument.setOnClickListener {
                presenter.openDialog()
            }
        } else {
            createNewWarehouseDocument?.visibility = View.GONE
        }
    }

    open fun setWareHouseDocumentDateFilter() {
        // Without a context no filter is built, and the null-safe call on the next line then does
        // nothing.
        val warehouseDocumentDateFilterInitializer = context?.let {
            WarehouseDocumentDateFilter(
                dataTableWarehouseDocuments, it, hostActivity(), filterFrom, filterTo, dateFormatter, WarehouseDocumentType.RETURN_INCOMING_RECEIPT
            )
        }
        warehouseDocumentDateFilterInitializer?.initialize()
    }


    private fun setDataTable() {
        // Formatters, model, type and view model are set on the table before the columns are added
        // and the table is invalidated.
        dataTableWarehouseDocuments.numberFormatter = numberFormatter
        dataTableWarehouseDocuments.dateFormatter = dateFormatter
        dataTableWarehouseDocuments.ecrModel = ecrModel
        dataTableWarehouseDocuments.type = WarehouseDocumentType.RETURN_INCOMING_RECEIPT
        dataTableWarehouseDocuments.setViewModel(WarehouseDocumentViewModel(WarehouseDocumentType.RETURN_INCOMING_RECEIPT), this )
        presenter.addDataTableColumns(dataTableWarehouseDocuments)
        dataTableWarehouseDocuments.invalidate()

        // Editing needs the same create/edit permission as creating; without it the create button
        // is hidden again and no primary action is set.
        if (ecrModel.userService.currentUserHasPermission(AppPermission.CREATE_EDIT_RETURN_TO_SUPPLIER)) {
            initHideFloatingButtonOnScrollDown()
            // Example: with a last inventory date of March 1, tapping a row dated February 20 only
            // shows the notice, while a row dated March 5 opens the editable dialog.
            dataTableWarehouseDocuments.primaryAction = primaryAction@{ _, warehouseDocumentEntity: WarehouseDocumentEntity ->
                // Documents dated before the last inventory are locked
                ecrModel.warehouseDocumentProvider.lastInventoryDate?.let {
                    // A document with no date, or a provider with no inventory date, skips the
                    // lock and stays editable.
                    if (warehouseDocumentEntity.warehouseDocumentDate?.before(it) == true) {
                        // Notify the user that the document can't be edited
                        context?.let { context ->
                            NotificationDialog(context).apply {
                                setTitle(context.getString(R.string.warehouse_document_can_not_be_edited))
                                setMessage(context.getString(R.string.document_can_not_be_edited_before_last_inventory))
                            }.show()
                        }
                        return@primaryAction
                    }
                }
                // true opens the dialog editable; viewAction below passes false for read-only.
                showCreateReturnIncomingReceiptDialog(warehouseDocumentEntity, true)
            }

        } else {
            createNewWarehouseDocument.visibility = View.GONE
        }

        // Without the delete permission no delete action is assigned to the table.
        if (ecrModel.userService.currentUserHasPermission(AppPermission.DELETE_RETURN_TO_SUPPLIER)) {
            dataTableWarehouseDocuments.deleteAction = { _, warehouseDocumentEntity: WarehouseDocumentEntity ->
                deleteReturningReceipt(warehouseDocumentEntity)
            }
        }
        // Read-only viewing is assigned with no permission check.
        dataTableWarehouseDocuments.viewAction = { _, warehouseDocumentEntity: WarehouseDocumentEntity ->
            showCreateReturnIncomingReceiptDialog(warehouseDocumentEntity, false)
        }

        // Printing sends a broadcast carrying the document id; rows without an id print nothing.
        if (ecrModel.userService.currentUserHasPermission("READ_PRINTERS")) {
            dataTableWarehouseDocuments.printAction = { _, receiptEntity ->
                context?.let { context ->
                    receiptEntity._id?.let { id ->
                        PrintingBroadcasts.printWarehouseDocument(context, id)
                    }
                }
            }
        }
    }

    /**
     * Applies the same inventory-date lock as editing, then asks for confirmation before deleting.
     */
    protected open fun deleteReturningReceipt(warehouseDocumentEntity: WarehouseDocumentEntity) {
        // Documents dated before the last inventory are locked
        ecrModel.warehouseDocumentProvider.lastInventoryDate?.let {
            if (warehouseDocumentEntity.warehouseDocumentDate?.before(it) == true) {
                // Notify the user that the document can't be deleted
                context?.let { context ->
                    NotificationDialog(context).apply {
                        setTitle(context.getString(R.string.warehouse_document_can_not_be_deleted))
                        setMessage(context.getString(R.string.document_can_not_be_deleted_before_last_inventory))
                    }.show()
                }
                return@deleteReturningReceipt
            }
        }
        // With no context no dialog is built, so nothing is deleted.
        val confirmDeleteDialog = context?.let { ConfirmDeleteDialog(it) }
        confirmDeleteDialog?.setMessage(getString(R.string.return_to_supplier_confirmation_delete_with_argument, warehouseDocumentEntity.warehouseDocumentNumber))
        confirmDeleteDialog?.onConfirm = {
            deleteWarehouseDocument(warehouseDocumentEntity)
        }
        confirmDeleteDialog?.show()
    }

    override fun onResume() {
        dataTableWarehouseDocuments?.invalidate()
        super.onResume()
    }

    private fun deleteWarehouseDocument(warehouseDocumentEntity: WarehouseDocumentEntity) {
        // Soft delete: the entity is updated with deleted = true and the current user's id, and
        // the result arrives in the callback.
        ecrModel.warehouseDocumentProvider.update(
            warehouseDocumentEntity,
            userId = ecrModel.userService.currentUser?._id,
            deleted = true
        ) { updatedEntity, err ->
            if (err != null) {
                context?.apply {
                    Snack.build(this)
                        .setText(err.message.toString())
                        .setBackgroundColor(Snack.COLOR_ERROR)
                        .setAboveDialogFooterElements()
                        .show()
                }
            } else {
                // Stock is adjusted only after the update succeeded; the success snack is posted
                // to the main thread.
                updateDeletedWarehouseDocumentStock(updatedEntity)
                MainThreadExecutor().execute {
                    context?.apply {
                        Snack.build(this)
                            .setText(getString(R.string.return_incoming_receipt_deleted))
                            .setBackgroundColor(Snack.COLOR_SUCCESS)
                            .setAboveDialogFooterElements()
                            .show()
                    }
                }
            }
        }
    }

    /**
     * Reverses the stock effect of a deleted document, one stock update per item.
     */
    private fun updateDeletedWarehouseDocumentStock(warehouseDocumentEntity: WarehouseDocumentEntity?) {
        // Skip the stock update for documents dated in the future
        warehouseDocumentEntity?.let {
            // Future-dated documents only refresh the table, with no stock change.
            if (warehouseDocumentEntity.warehouseDocumentDate?.after(Date()) == true) {
                dataTableWarehouseDocuments?.invalidate()
                return
            }
        }

        val warehouseDocumentItemProvider = ecrModel.warehouseDocumentItemProvider

        // Items are looked up by the document's id; a null entity or id yields no items and no
        // stock change.
        val warehouseDocumentItems = (warehouseDocumentEntity?._id?.let {
            warehouseDocumentItemProvider.find(
                it
            )
        })
        warehouseDocumentItems?.forEach {
            // Only items flagged updated, with a product id, change stock.
            if (it.updated == true) {
                var stockAmount: BigDecimal? = null
                it.productId?.let { productId ->
                    stockAmount = it.quantity
                    // The item quantity is negated before posting, e.g. a quantity of 5 is posted
                    // as -5 to that product's stock.
                    stockAmount = stockAmount?.negate()
                    // Each item makes its own asynchronous call; errors show one snack per failing
                    // item.
                    ecrModel.stockProvider.updateStockAmount(productId, stockAmount) { _, err ->
                        if (err != null) {
                            MainThreadExecutor().execute {
                                context?.apply {
                                    Snack.build(this)
                                        .setText(err.message.toString())
                                        .setBackgroundColor(Snack.COLOR_ERROR)
                                        .setAboveDialogFooterElements()
                                        .show()
                                }
                            }
                        }
                        // The table is refreshed after every callback, whether it failed or not.
                        dataTableWarehouseDocuments?.invalidate()
                    }
                }
            }
        }
    }

    /**
     * Hides the create button when the table reaches the bottom and shows it again on any upward
     * scroll.
     */
    private fun initHideFloatingButtonOnScrollDown() {
        dataTableWarehouseDocuments.addOnScrolledToBottomCallback { scrolledToBottom, _ ->
            if (scrolledToBottom && createNewWarehouseDocument.isOrWillBeShown) {
                createNewWarehouseDocument?.hide()
            }
        }

        dataTableWarehouseDocuments.addOnScrollUpCallback { _, _ ->
            if (createNewWarehouseDocument.isOrWillBeHidden) {
                createNewWarehouseDocument?.show()
            }
        }
    }

    /**
     * Public entry point for other classes to refresh the list.
     */
    fun updateUI() {
        dataTableWarehouseDocuments.invalidate()
    }
}
