/*
 * Lists write-off warehouse documents in a data table and lets the user create, view, edit, delete
 * and print them, depending on the current user's permissions. The presenter is created in
 * onCreate unless one was already injected through setPresenter. onViewCreated locks the drawer,
 * attaches the date filter, configures the table and wires its row actions; each of these actions
 * either opens a write-off dialog through the presenter or acts directly. Edits and deletes are
 * refused for documents dated before the last inventory. A delete marks the document as deleted
 * and then reverses the stock of its items and their ingredients, unless the document is dated in
 * the future.
 */
package com.torratix.ecr.screenWarehouse.warehouseDocument.writeoffgoods

import android.os.Bundle
import android.util.Log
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
import com.torratix.ecrmodel.entity.warehousedocument.TypeOfWriteOfGoods
import com.torratix.ecrmodel.entity.warehousedocument.WarehouseDocumentEntity
import com.torratix.ecrmodel.entity.warehousedocument.WarehouseDocumentType
import com.torratix.ecrmodel.user.AppPermission
import com.google.android.material.floatingactionbutton.FloatingActionButton
import java.util.Date
import java.util.UUID

/**
 * Open class: deleteWriteOff and setWareHouseDocumentDateFilter are open, so subclasses can change
 * how deletion and date filtering behave.
 */
open class WriteOffGoodsFragment : BaseViewStubFragment(), WriteOffGoodsView.BaseFragment, IWarehouseDocumentDialogFragmentDelegate {

    companion object {
        const val TAG = "WriteOffGoodsFragment"
    }

    /**
     * Assigned either by setPresenter or by createPresenter in onCreate, and used by every row
     * action and by the create button.
     */
    private lateinit var presenter: WriteOffGoodsPresenter.BaseFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        // The isInitialized check keeps a presenter injected through setPresenter before onCreate,
        // instead of replacing it with a new one.
        if (!::presenter.isInitialized)
            presenter = createPresenter()

        super.onCreate(savedInstanceState)

    }

    override fun getViewStubLayoutResource() = R.layout.fragment_write_off_goods

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The drawer is locked while this screen is shown.
        hostActivity(this).mainDrawer.configure(MainDrawer.Behavior.LOCKED)

        // The filter and the table are set up before the create-button logic below, which only
        // decides the button's visibility and click handler.
        setWareHouseDocumentDateFilter()
        setDataTable()

        // The create button needs the create/edit permission. Hosts other than MainActivity then
        // get the button; inside MainActivity, it also depends on canUseEcr.
        if (ecrModel.userService.currentUserHasPermission(AppPermission.CREATE_EDIT_WRITE_OFF) &&
                (context !is MainActivity || (context as MainActivity).canUseEcr())) {
            // When allowed, the create button calls openDialog with no document, which is the path
            // used for a new write-off.
            requireView().findViewById<FloatingActionButton>(R.id.createNewWarehouseDocument)?.visibility = View.VISIBLE
            requireView().findViewById<FloatingActionButton>(R.id.createNewWarehouseDocument).setOnClickListener {
                presenter.openDialog()
            }
        } else {
            // The button is hidden when the permission is missing or MainActivity reports
            // canUseEcr as false.
            requireView().findViewById<FloatingActionButton>(R.id.createNewWarehouseDocument)?.visibility = View.GONE
        }

    }

    open fun setWareHouseDocumentDateFilter() {
        // The filter is only built while the fragment has a context. It is given the table, the
        // from and to fields, the shared date formatter and the WRITE_OFF_GOODS type, so it
        // filters only this kind of document.
        val warehouseDocumentDateFilter=context?.let { WarehouseDocumentDateFilter(requireView().findViewById(R.id.dataTableWarehouseDocuments), it, hostActivity(this), requireView().findViewById(R.id.filterFrom), requireView().findViewById(R.id.filterTo), dateFormatter, WarehouseDocumentType.WRITE_OFF_GOODS) }
        warehouseDocumentDateFilter?.initialize()
    }

    private fun setDataTable() {

        // Formatters, model, document type and view model are all set on the table before the
        // columns are added and the table is invalidated.
        requireView().findViewById<WarehouseDocumentDataTable>(R.id.dataTableWarehouseDocuments).numberFormatter = numberFormatter
        requireView().findViewById<WarehouseDocumentDataTable>(R.id.dataTableWarehouseDocuments).dateFormatter = dateFormatter
        requireView().findViewById<WarehouseDocumentDataTable>(R.id.dataTableWarehouseDocuments).ecrModel = ecrModel
        requireView().findViewById<WarehouseDocumentDataTable>(R.id.dataTableWarehouseDocuments).type = WarehouseDocumentType.WRITE_OFF_GOODS
        requireView().findViewById<WarehouseDocumentDataTable>(R.id.dataTableWarehouseDocuments).setViewModel(WarehouseDocumentViewModel(WarehouseDocumentType.WRITE_OFF_GOODS), this)
        context?.apply {
            // The write-off types get the current resources before the type column is added.
            TypeOfWriteOfGoods.setResources(resources)
        }

        // setup columns of data table and handle click on each row (will trigger opening the write-off)
        presenter.addDataTableColumns(requireView().findViewById(R.id.dataTableWarehouseDocuments))
        // Invalidating after the columns are added makes the table redraw with its new
        // configuration.
        requireView().findViewById<WarehouseDocumentDataTable>(R.id.dataTableWarehouseDocuments).invalidate()

        if (ecrModel.userService.currentUserHasPermission(AppPermission.CREATE_EDIT_WRITE_OFF)) {
            initHideFloatingButtonOnScrollDown()
            // The primary (edit) action exists only with the create/edit permission. A document
            // whose date is strictly before the last inventory date gets a notification instead of
            // the dialog. For example, a document dated one day before the last inventory is
            // blocked. A document with no date, or the case where no inventory exists, opens
            // normally.
            requireView().findViewById<WarehouseDocumentDataTable>(R.id.dataTableWarehouseDocuments).primaryAction = { _, warehouseDocumentEntity ->
                val lastInventoryDate = ecrModel.warehouseDocumentProvider.getLastInventoryDate()
                if (lastInventoryDate != null) {
                    if (warehouseDocumentEntity.warehouseDocumentDate?.before(lastInventoryDate) == true) {
                        context?.let {
                            NotificationDialog(it).apply {
                                setTitle(it.getString(R.string.warehouse_document_can_not_be_edited))
                                setMessage(it.getString(R.string.document_can_not_be_edited_before_last_inventory))
                            }.show()
                        }
                    } else {
                        presenter.openDialog(warehouseDocumentEntity)
                    }
                } else {
                    presenter.openDialog(warehouseDocumentEntity)
                }
            }
        } else {
            // Without the create/edit permission, the create button is hidden here as well,
            // matching the check in onViewCreated.
            requireView().findViewById<FloatingActionButton>(R.id.createNewWarehouseDocument).visibility = View.GONE
        }
        if (ecrModel.userService.currentUserHasPermission(AppPermission.DELETE_WRITE_OFF)) {
            // The delete action is only registered with the delete permission, so rows offer no
            // delete otherwise.
            requireView().findViewById<WarehouseDocumentDataTable>(R.id.dataTableWarehouseDocuments)?.deleteAction = { _, warehouseDocumentEntity ->
                deleteWriteOff(warehouseDocumentEntity)
            }
        }
        // Viewing needs no permission; editable is false, so the dialog opens read-only.
        requireView().findViewById<WarehouseDocumentDataTable>(R.id.dataTableWarehouseDocuments).viewAction = { _, warehouseDocumentEntity ->
            presenter.openDialog(warehouseDocumentEntity, false)
        }
        if (ecrModel.userService.currentUserHasPermission("READ_PRINTERS")) {
            // The print action is gated by the printer-reading permission. Documents without an
            // _id are silently skipped.
            requireView().findViewById<WarehouseDocumentDataTable>(R.id.dataTableWarehouseDocuments)
                    .printAction = { _, warehouseDocumentEntity ->
                        context?.let {
                            warehouseDocumentEntity._id?.let { it1 -> PrintingBroadcasts.printWarehouseDocument(it, it1) }
                        }
                    }
        }
    }

    /**
     * Runs the same last-inventory check as editing and returns early with a notice if the check
     * fails. Otherwise it asks for confirmation, naming the document number, and only a confirm
     * calls deleteWarehouseDocument. With no context, no dialog is shown and nothing is deleted.
     */
    protected open fun deleteWriteOff(entity: WarehouseDocumentEntity) {
        val lastInventoryDate = ecrModel.warehouseDocumentProvider.getLastInventoryDate()
        if (lastInventoryDate != null) {
            if (entity.warehouseDocumentDate?.before(lastInventoryDate) == true) {
                context?.let {
                    NotificationDialog(it).apply {
                        setTitle(it.getString(R.string.warehouse_document_can_not_be_deleted))
                        setMessage(it.getString(R.string.document_can_not_be_deleted_before_last_inventory))
                    }.show()
                }
                return
            }
        }

        context?.let {
            ConfirmDeleteDialog(it).also { dlg ->
                dlg.setMessage(getString(R.string.write_off_confirmation_delete_with_argument, entity.warehouseDocumentNumber))
            }
        }?.apply {
            onConfirm = {
                deleteWarehouseDocument(entity)
            }
        }?.show()
    }

    override fun addDataTableColumns(dataTableWarehouseDocuments: WarehouseDocumentDataTable) {
        // Four columns: number, date, type and row actions. A missing number or type shows "-". A
        // missing date is shown as the current date, and the date cell is empty if the fragment
        // has no context.
        dataTableWarehouseDocuments.addColumns(
                DataTable.Column<WarehouseDocumentEntity>(dataTableWarehouseDocuments, getString(R.string.write_off_number)).text { it.warehouseDocumentNumber ?: "-" },
                DataTable.Column<WarehouseDocumentEntity>(dataTableWarehouseDocuments, getString(R.string.write_off_date)).text {   context?.let { it1 ->
                    dateFormatter.formatShortDate(it1, it.warehouseDocumentDate ?: Date())
                } ?: ""
                },
                DataTable.Column<WarehouseDocumentEntity>(dataTableWarehouseDocuments, getString(R.string.write_off_type)).text { it.writeOffGoodsType?.toString() ?: "-" },
                DataTable.ActionsColumn<WarehouseDocumentEntity>(dataTableWarehouseDocuments)
        )
    }


    override fun showWriteOffDialog(warehouseDocumentEntity: WarehouseDocumentEntity?, editable: Boolean) {
        // A null entity is passed straight into the dialog. editable is false for the view action.
        val dialog = WriteOffGoodsDialogFragment(warehouseDocumentEntity, editable)
        // The random UUID gives each dialog a distinct tag, so a second dialog never reuses an
        // existing one's tag.
        dialog.show(parentFragmentManager, TAG + "WriteOffGoodsDialog" + UUID.randomUUID())
        // Making this fragment the target lets the dialog report back, for example through
        // onDialogClosed.
        dialog.setTargetFragment(this, 0)
    }

    override fun setPresenter(presenter: WriteOffGoodsPresenter.BaseFragment) {
        this.presenter = presenter
    }

    override fun createPresenter(): WriteOffGoodsPresenter.BaseFragment =
            WriteOffGoodsPresenterImpl(this)


    /**
     * Soft delete: the document is updated with deleted set to true and the current user's id,
     * which may be null. On error, a red snack shows the error message. On success, stock is
     * reversed first, and then a green snack is posted to the main thread.
     */
    fun deleteWarehouseDocument(warehouseDocumentEntity: WarehouseDocumentEntity) {
        // delete the warehouse document entered
        ecrModel.warehouseDocumentProvider.update(
                warehouseDocumentEntity, deleted = true, userId = ecrModel.userService.currentUser?._id

        ) { deletedWarehouseDocumentEntity, error ->
            if (error != null)
                context?.let {
                    Snack.build(it)
                            .setText(error.message.toString())
                            .setBackgroundColor(Snack.COLOR_ERROR)
                            .setAboveDialogFooterElements()
                            .show()
                }
            else { // success
                // update stock to compensate the delta quantity
                updateDeletedWarehouseDocumentStock(deletedWarehouseDocumentEntity)
                MainThreadExecutor().execute {
                    context?.let {
                        Snack.build(it)
                                .setText(it.getString(R.string.write_off_deleted))
                                .setBackgroundColor(Snack.COLOR_SUCCESS)
                                .setAboveDialogFooterElements()
                                .show()
                    }
                }
            }
        }
    }

    /**
     * Undoes the stock effect of a deleted write-off. A document dated after now only refreshes
     * the table and changes no stock. Otherwise, the items are looked up by the document's _id; a
     * null entity or id means no items and no change.
     */
    private fun updateDeletedWarehouseDocumentStock(warehouseDocumentEntity: WarehouseDocumentEntity?) {
        // Stock amount is not neccessary change
        if (warehouseDocumentEntity?.warehouseDocumentDate?.after(Date()) == true) {
            // reload list
            view?.findViewById<WarehouseDocumentDataTable>(R.id.dataTableWarehouseDocuments)?.invalidate()
            return
        }
        val warehousedocumentItems = warehouseDocumentEntity?._id?.let {
            ecrModel.warehouseDocumentItemProvider.find(it)
        }

        // Only items with updated == true and a productId are reversed. Items with updated false
        // or null are skipped.
        warehousedocumentItems?.forEach { wdi ->
            if (wdi.updated == true) {
                wdi.productId?.let { pI ->
                    ecrModel.stockProvider.updateStockAmount(productId = pI, differenceAmount = wdi.quantity?.negate()) { response, error ->
                        if (error != null) {
                            MainThreadExecutor().execute {
                                context?.let {
                                    Snack.build(it)
                                            .setText(error.message.toString())
                                            .setBackgroundColor(Snack.COLOR_ERROR)
                                            .setAboveDialogFooterElements()
                                            .show()
                                }
                            }
                        }
                    }
                    // Each ingredient is adjusted by the negated item quantity times its per-unit factor.
                    // For example, a quantity of 2 with a factor of 0.5 gives -1. A failure is only
                    // logged, and the remaining updates still run.
                    if (wdi.ingredients != null && wdi.ingredients?.isNotEmpty() == true) { //Udpate ingredient stocks
                        wdi.ingredients?.forEach {
                            ecrModel.stockProvider.updateStockAmount(productId = it.key, differenceAmount = wdi.quantity?.multiply(it.value)?.negate()) { _, error ->
                                if (error != null) {
                                    Log.e(TAG, "updateStock failed! $error")
                                }
                            }
                        }
                    }
                    // The table is invalidated once for each reversed item, after its stock
                    // requests have been sent.
                    view?.findViewById<WarehouseDocumentDataTable>(R.id.dataTableWarehouseDocuments)?.invalidate()
                }
            }
        }
    }

    /**
     * Hides the create button when the table is scrolled to the bottom and shows it again on any
     * upward scroll. The isOrWillBeShown and isOrWillBeHidden checks stop hide or show from being
     * called again while the button is already in, or moving to, that state.
     */
    private fun initHideFloatingButtonOnScrollDown() {
        requireView().findViewById<WarehouseDocumentDataTable>(R.id.dataTableWarehouseDocuments).addOnScrolledToBottomCallback { isBottom, _ ->
            if (isBottom && requireView().findViewById<FloatingActionButton>(R.id.createNewWarehouseDocument).isOrWillBeShown)
                requireView().findViewById<FloatingActionButton>(R.id.createNewWarehouseDocument)?.hide()
        }
        requireView().findViewById<WarehouseDocumentDataTable>(R.id.dataTableWarehouseDocuments).addOnScrollUpCallback { _, _ ->
            if (requireView().findViewById<FloatingActionButton>(R.id.createNewWarehouseDocument).isOrWillBeHidden)
                requireView().findViewById<FloatingActionButton>(R.id.createNewWarehouseDocument)?.show()
        }
    }

    override fun onDialogClosed(dialog: Fragment, dataChanged: Boolean, snackMessage: String?) {
        // The table is reloaded only when the dialog reports changed data. A snack appears only if
        // it also sent a message.
        if (dataChanged) {
            requireView().findViewById<WarehouseDocumentDataTable>(R.id.dataTableWarehouseDocuments)?.invalidate()
            snackMessage?.let{
                context?.let {
                    Snack.build(it)
                            .setText(snackMessage)
                            .setBackgroundColor(Snack.COLOR_SUCCESS)
                            .show()
                }
            }
        }
    }

    override fun onResume() {
        // The table is reloaded each time the fragment resumes, before super.onResume.
        requireView().findViewById<WarehouseDocumentDataTable>(R.id.dataTableWarehouseDocuments)?.invalidate()
        super.onResume()
    }

}
