/*
 * Shows inventory-type warehouse documents in a date-filtered data table and lets the user create,
 * view, edit, delete and print them, depending on permissions. The fragment builds its presenter
 * with itself as the argument and asks it to open the header dialog and to add the table columns.
 * Edit and delete first compare the document's date with the provider's last inventory date.
 * Deleting marks the document deleted; for a non-draft document it then reverses each item's
 * inventory difference in stock. Header dialogs report back through onDialogClosed, which
 * refreshes the table.
 */
package com.torratix.ecr.screenWarehouse.warehouseDocument.inventory

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import com.torratix.ecr.MainActivity
import com.torratix.ecr.MainDrawer
import com.torratix.ecr.R
import com.torratix.ecr.fragments.BaseViewStubFragment
import com.torratix.ecr.hostActivity
import com.torratix.ecr.print.PrintingBroadcasts
import com.torratix.ecr.screenWarehouse.warehouseDocument.IWarehouseDocumentDialogFragmentDelegate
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
import com.google.android.material.floatingactionbutton.FloatingActionButton
import java.util.Date
import java.util.UUID

/**
 * Implements the warehouse document dialog delegate so header dialogs opened here can report when
 * they close.
 */
open class InventoryFragment : BaseViewStubFragment(), InventoryView.BaseFragment, IWarehouseDocumentDialogFragmentDelegate {

    companion object {
        const val TAG = "InventoryFragment"
    }

    /**
     * Either injected through setPresenter or created in onCreate; every presenter call below
     * assumes one of the two has run.
     */
    private lateinit var presenter: InventoryPresenter.BaseFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        // Keeps a presenter that was already set through setPresenter instead of replacing it with
        // a fresh one.
        if (!::presenter.isInitialized) {
            presenter = createPresenter()
        }

        super.onCreate(savedInstanceState)
    }

    /**
     * Layout that holds the document table, the from/to filter fields and the create button looked
     * up below.
     */
    override fun getViewStubLayoutResource(): Int = R.layout.fragment_inventory

    override fun setPresenter(presenter: InventoryPresenter.BaseFragment) {
        this.presenter = presenter
    }

    override fun createPresenter(): InventoryPresenter.BaseFragment = InventoryPresenterImpl(this)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Locks the host's drawer while this screen is shown.
        hostActivity().mainDrawer.configure(MainDrawer.Behavior.LOCKED)

        initializeDateFilter()

        setDataTable()

        // The create button is shown only to users with the create/edit permission; a MainActivity
        // host shows it only when canUseEcr also allows.
        if ((context !is MainActivity || (context as MainActivity).canUseEcr()) && ecrModel.userService.currentUserHasPermission(AppPermission.CREATE_EDIT_INVENTORY)) {
            view.findViewById<FloatingActionButton>(R.id.createNewWarehouseDocument)?.visibility = View.VISIBLE
            view.findViewById<FloatingActionButton>(R.id.createNewWarehouseDocument).setOnClickListener {
                // A null entity with editable true opens the dialog for a brand-new inventory.
                presenter.openNewWarehouseDocumentDialog(null, true)
            }
        } else {
            view.findViewById<FloatingActionButton>(R.id.createNewWarehouseDocument)?.visibility = View.GONE
        }
    }

    override fun showNewWarehouseDocumentDialog(warehouseDocumentEntity: WarehouseDocumentEntity?, editable: Boolean) {
        val fragment = WarehouseDocumentHeaderFragment(warehouseDocumentEntity, editable)
        // The random UUID suffix gives each dialog a distinct tag, so opening the dialog again
        // never reuses an earlier tag.
        fragment.show(parentFragmentManager, "InventoryFragmentWarehouseDocumentHeaderFragment" + UUID.randomUUID())
        // Records this fragment as the dialog's target, with request code 0.
        fragment.setTargetFragment(this, 0)
    }

    private fun initializeDateFilter() {
        // Without a context (fragment detached) no filter is set up and the table stays
        // unfiltered.
        context?.let {
            val dataTable = requireView().findViewById<WarehouseDocumentDataTable>(R.id.dataTableWarehouseDocuments)
            val dateFilter = WarehouseDocumentDateFilter(
                dataTable,
                it,
                hostActivity(),
                requireView().findViewById(R.id.filterFrom),
                requireView().findViewById(R.id.filterTo),
                dateFormatter,
                WarehouseDocumentType.INVENTORY
            )

            dateFilter.initialize()
        }
    }

    private fun setDataTable() {
        // The formatters, model and type are set on the table before the view model and columns
        // are attached and the table is redrawn.
        requireView().findViewById<WarehouseDocumentDataTable>(R.id.dataTableWarehouseDocuments).numberFormatter = numberFormatter
        requireView().findViewById<WarehouseDocumentDataTable>(R.id.dataTableWarehouseDocuments).dateFormatter = dateFormatter
        requireView().findViewById<WarehouseDocumentDataTable>(R.id.dataTableWarehouseDocuments).ecrModel = ecrModel
        requireView().findViewById<WarehouseDocumentDataTable>(R.id.dataTableWarehouseDocuments).type = WarehouseDocumentType.INVENTORY
        requireView().findViewById<WarehouseDocumentDataTable>(R.id.dataTableWarehouseDocuments).setViewModel(
            WarehouseDocumentViewModel(WarehouseDocumentType.INVENTORY), this
        )

        // The presenter decides which columns go in; the fragment's own addDataTableColumns builds
        // them.
        presenter.addDataTableColumns(requireView().findViewById(R.id.dataTableWarehouseDocuments))

        requireView().findViewById<WarehouseDocumentDataTable>(R.id.dataTableWarehouseDocuments).invalidate()

        // Without create/edit permission, no row opens for editing, the scroll-hiding of the
        // button is skipped and the button is hidden.
        if (ecrModel.userService.currentUserHasPermission(AppPermission.CREATE_EDIT_INVENTORY)) {

            initHideFloatingButtonOnScrollDown()

            requireView().findViewById<WarehouseDocumentDataTable>(R.id.dataTableWarehouseDocuments)?.primaryAction = { _, warehouseDocument ->

                if (warehouseDocument.warehouseDocumentDate?.before(ecrModel.warehouseDocumentProvider.lastInventoryDate) == true) {
                    context?.let {
                        val notificationDialog = NotificationDialog(it)
                        notificationDialog.setTitle(it.getString(R.string.warehouse_document_can_not_be_edited))
                        notificationDialog.setMessage(it.getString(R.string.document_can_not_be_edited_before_last_inventory))
                        notificationDialog.show()
                    }
                } else {
                    presenter.openNewWarehouseDocumentDialog(warehouseDocument, true)
                }
            }
        } else {
            requireView().findViewById<FloatingActionButton>(R.id.createNewWarehouseDocument).visibility = View.GONE
        }

        // Without delete permission, deleteAction is never assigned and rows get no delete
        // handler.
        if (ecrModel.userService.currentUserHasPermission(AppPermission.DELETE_INVENTORY)) {
            requireView().findViewById<WarehouseDocumentDataTable>(R.id.dataTableWarehouseDocuments)?.deleteAction = { _, warehouseDocument ->
                deleteInventory(warehouseDocument)
            }
        }

        // Viewing needs no permission and always opens the dialog read-only (editable false).
        requireView().findViewById<WarehouseDocumentDataTable>(R.id.dataTableWarehouseDocuments).viewAction = { _, warehouseDocument ->
            presenter.openNewWarehouseDocumentDialog(warehouseDocument, false)
        }

        if (ecrModel.userService.currentUserHasPermission("READ_PRINTERS")) {
            // A document without an _id is silently not printed.
            requireView().findViewById<WarehouseDocumentDataTable>(R.id.dataTableWarehouseDocuments).printAction = { _, receiptEntity ->
                context?.let { context -> receiptEntity._id?.let { PrintingBroadcasts.printWarehouseDocument(context, it) } }
            }
        }
    }

    /**
     * Open, so a subclass can replace the whole delete flow, including the date lock and the
     * confirmation.
     */
    protected open fun deleteInventory(warehouseDocument: WarehouseDocumentEntity) {

        if (warehouseDocument.warehouseDocumentDate?.before(ecrModel.warehouseDocumentProvider.lastInventoryDate) == true) {
            context?.let {
                val notificationDialog = NotificationDialog(it)
                notificationDialog.setTitle(it.getString(R.string.warehouse_document_can_not_be_deleted))
                notificationDialog.setMessage(it.getString(R.string.document_can_not_be_deleted_before_last_inventory))
                notificationDialog.show()
            }
        } else {
            // If the context is null the chain yields null and no confirmation dialog appears.
            context?.let { it1 -> ConfirmDeleteDialog(it1) }
                ?.apply {
                    // The confirmation text embeds the document number, which may be null.
                    setMessage(getString(R.string.inventory_confirmation_delete_with_argument, warehouseDocument.warehouseDocumentNumber))
                }
                ?.apply {
                    onConfirm = {
                        deleteWarehouseDocument(warehouseDocument)
                    }
                }
                ?.show()
        }
    }

    /**
     * Columns are built in this order: number, date, status, user, actions.
     */
    override fun addDataTableColumns(dataTableWarehouseDocument: WarehouseDocumentDataTable) {
        dataTableWarehouseDocument.addColumns(
            DataTable.Column(
                requireView().findViewById<WarehouseDocumentDataTable>(R.id.dataTableWarehouseDocuments),
                getString(R.string.inventory_name)
            )
                .text { warehouseDocument ->
                    warehouseDocument.warehouseDocumentNumber ?: "-"
                },
            DataTable.Column(
                requireView().findViewById<WarehouseDocumentDataTable>(R.id.dataTableWarehouseDocuments),
                getString(R.string.inventory_date)
            )
                .text { warehouseDocument ->
                    context?.let {
                        // An undated document shows the current date; without a context the cell
                        // is empty.
                        dateFormatter.formatShortDate(
                            it, warehouseDocument.warehouseDocumentDate ?: Date()
                        )
                    } ?: ""
                },
            DataTable.Column(
                requireView().findViewById<WarehouseDocumentDataTable>(R.id.dataTableWarehouseDocuments),
                getString(R.string.inventory_status)
            ).text { warehouseDocument ->
                if (warehouseDocument.draft == true) {
                    getString(R.string.inventory_draft)
                } else {
                    getString(R.string.inventory_finished)
                }
            },
            DataTable.Column(
                requireView().findViewById<WarehouseDocumentDataTable>(R.id.dataTableWarehouseDocuments),
                getString(R.string.inventory_user)
            ).text { warehouseDocument ->
                ecrModel.userService.getUserNameFromId(warehouseDocument.userId?.toHexString())
            },
            DataTable.ActionsColumn(requireView().findViewById<WarehouseDocumentDataTable>(R.id.dataTableWarehouseDocuments))
        )
    }

    /**
     * Soft-deletes through the provider, stamping the current user's id (null if no user), then
     * reacts in the provider's callback.
     */
    private fun deleteWarehouseDocument(warehouseDocument: WarehouseDocumentEntity) {

        // The callback receives either an error or the updated document; an error only shows the
        // message, leaving stock untouched.
        ecrModel.warehouseDocumentProvider.update(warehouseDocument, deleted = true, userId = ecrModel.userService.getCurrentUser()?._id) { updatedDocument, throwable ->

            if (throwable != null) {
                context?.let {
                    Snack.build(it)
                        .setText(throwable.message.toString())
                        .setBackgroundColor(Snack.COLOR_ERROR)
                        .setAboveDialogFooterElements()
                        .show()
                }
            } else {
                // Drafts never changed the stock, so only finished inventories are reverted
                if (updatedDocument?.draft != true) {
                    // A null updatedDocument also reaches this call, which then finds no items and
                    // changes nothing.
                    updateDeletedWarehouseDocumentStock(updatedDocument)
                }

                // The success snack is posted to the main thread through MainThreadExecutor.
                MainThreadExecutor().execute {
                    context?.let {
                        Snack.build(it).setText(it.getString(R.string.inventory_deleted)).setBackgroundColor(Snack.COLOR_SUCCESS).setAboveDialogFooterElements().show()
                    }
                }

                // Uses view? so a callback arriving after the view is destroyed does not throw.
                view?.findViewById<WarehouseDocumentDataTable>(R.id.dataTableWarehouseDocuments)?.invalidate()
            }
        }
    }

    /**
     * Loads the items by document id; a null document or id gives null items and nothing runs.
     */
    private fun updateDeletedWarehouseDocumentStock(warehouseDocument: WarehouseDocumentEntity?) {
        val warehouseDocumentItems = warehouseDocument?._id?.let { ecrModel.warehouseDocumentItemProvider.find(it) }

        warehouseDocumentItems?.forEach {
            // Items lacking a product or a difference are skipped, since there is nothing to
            // reverse.
            if (it.productId != null && it.inventoryDifference != null) {
                // Undo the stock difference the inventory applied
                ecrModel.stockProvider.updateStockAmount(it.productId!!, it.inventoryDifference?.negate()) { _, throwable ->
                    if (throwable != null) {
                        MainThreadExecutor().execute {
                            context?.let { context ->
                                Snack.build(context).setText(throwable.message.toString()).setBackgroundColor(Snack.COLOR_ERROR).setAboveDialogFooterElements().show()
                            }
                        }
                    } else {
                        // Every successful item update posts its own success snack, so a document
                        // with several items shows several snacks after the one from
                        // deleteWarehouseDocument.
                        MainThreadExecutor().execute {
                            context?.let {
                                Snack.build(it).setText(it.getString(R.string.inventory_deleted))
                                    .setBackgroundColor(Snack.COLOR_SUCCESS).setAboveDialogFooterElements().show()
                            }
                        }
                    }

                    // Runs after each item update, whether it failed or succeeded.
                    view?.findViewById<WarehouseDocumentDataTable>(R.id.dataTableWarehouseDocuments)?.invalidate()
                }
            }
        }
    }

    /**
     * Installed only for users who may create. The button hides once the list reaches the bottom
     * and reappears on any upward scroll.
     */
    private fun initHideFloatingButtonOnScrollDown() {
        requireView().findViewById<WarehouseDocumentDataTable>(R.id.dataTableWarehouseDocuments).addOnScrolledToBottomCallback { atTheEnd, canScroll ->
            if (atTheEnd && requireView().findViewById<FloatingActionButton>(R.id.createNewWarehouseDocument).isOrWillBeShown) {
                requireView().findViewById<FloatingActionButton>(R.id.createNewWarehouseDocument)?.hide()
            }
        }

        requireView().findViewById<WarehouseDocumentDataTable>(R.id.dataTableWarehouseDocuments).addOnScrollUpCallback { dy, currentPosition ->
            if (requireView().findViewById<FloatingActionButton>(R.id.createNewWarehouseDocument).isOrWillBeHidden) {
                requireView().findViewById<FloatingActionButton>(R.id.createNewWarehouseDocument)?.show()
            }
        }
    }

    /**
     * The dialog reports whether data changed; only then is the table redrawn.
     */
    override fun onDialogClosed(fragment: Fragment, dataChanged: Boolean, snackMessage: String?) {
        if (dataChanged) {
            requireView().findViewById<WarehouseDocumentDataTable>(R.id.dataTableWarehouseDocuments)?.invalidate()

            // A change without a message refreshes the table silently.
            if(snackMessage != null) {
                context?.let {
                    Snack.build(it).setText(snackMessage).setBackgroundColor(Snack.COLOR_SUCCESS).show()
                }
            }
        }
    }

}
