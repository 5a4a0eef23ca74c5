/*
 * Shows transformation warehouse documents in a filterable data table, with a button to create a
 * new one and row actions to edit, view, delete and print. Each action is installed only when the
 * current user has the matching permission. The presenter is injected through setPresenter or
 * created in onCreate, and opening a dialog always goes through it. Editing and deleting are
 * refused for documents dated before the last inventory. A confirmed delete marks the document
 * deleted, then reverses its stock effects. The table is invalidated after dialogs change data,
 * after deletes and on every resume.
 */
package com.torratix.ecr.screenWarehouse.warehouseDocument.transform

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
import com.torratix.ecrmodel.entity.warehousedocument.WarehouseDocumentEntity
import com.torratix.ecrmodel.entity.warehousedocument.WarehouseDocumentType
import com.torratix.ecrmodel.user.AppPermission
import com.google.android.material.floatingactionbutton.FloatingActionButton

import java.util.Date
import java.util.UUID

/**
 * Serves as the presenter's view and as the delegate that receives onDialogClosed from the
 * warehouse document dialogs; it is open, so subclasses can override its members.
 */
open class TransformFragment : BaseViewStubFragment(), TransformView.BaseFragment, IWarehouseDocumentDialogFragmentDelegate {

    /**
     * Set either through setPresenter before onCreate or by createPresenter inside onCreate;
     * reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var presenter: TransformPresenter.BaseFragment

    override fun setPresenter(presenter: TransformPresenter.BaseFragment) {
        this.presenter = presenter
    }

    override fun createPresenter() = TransformPresenterImpl(view = this)

    override fun onCreate(savedInstanceState: Bundle?) {
        // A presenter that was already injected is kept, and this runs before super.onCreate, so
        // the presenter exists for every later lifecycle callback.
        if (!::presenter.isInitialized) {
            presenter = createPresenter()
        }
        super.onCreate(savedInstanceState)
    }

    override fun getViewStubLayoutResource(): Int {
        return R.layout.fragment_transform
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The drawer is locked while this screen is shown.
        hostActivity().mainDrawer.configure(MainDrawer.Behavior.LOCKED)

        // The date filter is built only while a context is attached; it gets the same table and
        // the TRANSFORMATION type, and initialize wires it to the filterFrom and filterTo views.
        val datePicker = context?.let { ctx ->
            WarehouseDocumentDateFilter(
                dataTableWarehouseDocuments = requireView().findViewById(R.id.dataTableWarehouseDocuments),
                context = ctx,
                activity = hostActivity(),
                filterFrom = requireView().findViewById(R.id.filterFrom),
                filterTo = requireView().findViewById(R.id.filterTo),
                dateFormatter = dateFormatter,
                type = WarehouseDocumentType.TRANSFORMATION
            )
        }

        datePicker?.initialize()

        // This needs the inflated view, because setDataTable reads every widget through
        // requireView.
        setDataTable()

        // Hidden when hosted by a MainActivity that cannot use the ECR, or without the create/edit permission
        if ((context as? MainActivity)?.canUseEcr() != false && ecrModel.userService.currentUserHasPermission(AppPermission.CREATE_EDIT_TRANSFORMATION)) {
            // Because the check is != false, a host that is not a MainActivity gives null and
            // passes; then only the permission decides.
            requireView().findViewById<FloatingActionButton>(R.id.createNewWarehouseDocument)?.visibility = View.VISIBLE
            requireView().findViewById<FloatingActionButton>(R.id.createNewWarehouseDocument).apply {
                this.setOnClickListener {
                    // Calling openDialog with no entity means the dialog creates a new
                    // transformation.
                    presenter.openDialog()
                }
            }
        } else {
            requireView().findViewById<FloatingActionButton>(R.id.createNewWarehouseDocument)?.visibility = View.GONE
        }
    }

    /**
     * Formatters, model, type and view model are all set before the columns are added, and
     * invalidate comes last so the first render uses every setting.
     */
    private fun setDataTable() {
        requireView().findViewById<WarehouseDocumentDataTable>(R.id.dataTableWarehouseDocuments).numberFormatter = numberFormatter
        requireView().findViewById<WarehouseDocumentDataTable>(R.id.dataTableWarehouseDocuments).dateFormatter = dateFormatter
        requireView().findViewById<WarehouseDocumentDataTable>(R.id.dataTableWarehouseDocuments).ecrModel = ecrModel
        requireView().findViewById<WarehouseDocumentDataTable>(R.id.dataTableWarehouseDocuments).type = WarehouseDocumentType.TRANSFORMATION
        requireView().findViewById<WarehouseDocumentDataTable>(R.id.dataTableWarehouseDocuments).setViewModel(WarehouseDocumentViewModel(warehouseDocumentType = WarehouseDocumentType.TRANSFORMATION), this)
        presenter.addDataTableColumns(requireView().findViewById(R.id.dataTableWarehouseDocuments))
        requireView().findViewById<WarehouseDocumentDataTable>(R.id.dataTableWarehouseDocuments).invalidate()

        // Without the edit permission, rows get no primary action and the button never hides on
        // scroll.
        if (ecrModel.userService.currentUserHasPermission(AppPermission.CREATE_EDIT_TRANSFORMATION)) {
            initHideFloatingButtonOnScrollDown()
            requireView().findViewById<WarehouseDocumentDataTable>(R.id.dataTableWarehouseDocuments).primaryAction = { _, entity ->
                val lastInventoryDate = ecrModel.warehouseDocumentProvider.getLastInventoryDate()
                if (lastInventoryDate != null && entity.warehouseDocumentDate?.before(lastInventoryDate) == true) {
                    context?.let { ctx ->
                        val errorDialog = NotificationDialog(context = ctx).apply {
                            setTitle(title = ctx.getString(R.string.warehouse_document_can_not_be_edited))
                            setMessage(message = ctx.getString(R.string.document_can_not_be_edited_before_last_inventory))
                        }

                        errorDialog.show()
                    }
                } else {
                    presenter.openDialog(warehouseDocumentEntity = entity)
                }
            }
        } else {
            // onViewCreated sets the button's visibility again after this call returns, so its
            // combined ECR and permission check decides the final state.
            requireView().findViewById<FloatingActionButton>(R.id.createNewWarehouseDocument).visibility = View.GONE
        }

        if (ecrModel.userService.currentUserHasPermission(AppPermission.DELETE_TRANSFORMATION)) {
            // Without DELETE_TRANSFORMATION, deleteAction is left unset.
            requireView().findViewById<WarehouseDocumentDataTable>(R.id.dataTableWarehouseDocuments)?.deleteAction = { _, entity ->
                deleteTransformation(entity = entity)
            }
        }

        // Viewing is always available and opens the same dialog with editable set to false.
        requireView().findViewById<WarehouseDocumentDataTable>(R.id.dataTableWarehouseDocuments).viewAction = { _, entity ->
            presenter.openDialog(warehouseDocumentEntity = entity, editable = false)
        }

        if (ecrModel.userService.currentUserHasPermission("READ_PRINTERS")) {
            // A print is broadcast only when the document has an _id and the fragment still has a
            // context.
            requireView().findViewById<WarehouseDocumentDataTable>(R.id.dataTableWarehouseDocuments).printAction = { _, receiptEntity ->
                this.context?.let { context ->
                    receiptEntity._id?.let { receiptId ->
                        PrintingBroadcasts.printWarehouseDocument(context = context, warehouseDocumentId = receiptId)
                    }
                }
            }
        }
    }

    override fun deleteTransformation(entity: WarehouseDocumentEntity) {
        val lastInventoryDate = ecrModel.warehouseDocumentProvider.getLastInventoryDate()
        // The same last-inventory rule as editing applies, so older documents cannot be deleted.
        if (lastInventoryDate != null && entity.warehouseDocumentDate?.before(lastInventoryDate) == true) {
            this.context?.let { ctx ->
                val errorDialog = NotificationDialog(context = ctx).apply {
                    setTitle(title = ctx.getString(R.string.warehouse_document_can_not_be_deleted))
                    setMessage(message = ctx.getString(R.string.document_can_not_be_deleted_before_last_inventory))
                }

                errorDialog.show()
            }
        } else {
            // With no context there is no dialog, and the null-safe calls below do nothing, so
            // nothing is deleted.
            val dialog = this.context?.let { ctx ->
                ConfirmDeleteDialog(ctx)
            }

            dialog?.setMessage(message = getString(R.string.transform_confirmation_delete_with_argument, entity.warehouseDocumentNumber))
            // The actual delete runs only after the user confirms.
            dialog?.onConfirm = { deleteWarehouseDocument(warehouseDocumentEntity = entity) }
            dialog?.show()
        }
    }

    override fun addDataTableColumns(dataTableWarehouseDocuments: WarehouseDocumentDataTable) {
        // Missing numbers show a dash. A null document date is shown as the current date, and the
        // date is blank while detached. The type column always shows "-". The actions column comes
        // last.
        dataTableWarehouseDocuments.addColumns(
            DataTable.Column(dataTableWarehouseDocuments, title = getString(R.string.transform_number)).text { entity -> entity.warehouseDocumentOrdinalNumber ?: getString(R.string.dash) },
            DataTable.Column(dataTableWarehouseDocuments, title = getString(R.string.transform_name)).text { entity -> entity.warehouseDocumentNumber ?: getString(R.string.dash) },
            DataTable.Column(dataTableWarehouseDocuments, title = getString(R.string.transform_date)).text { entity -> this.context?.let { dateFormatter.formatShortDate(it, entity.warehouseDocumentDate ?: Date()) } ?: "" },
            DataTable.Column(dataTableWarehouseDocuments, title = getString(R.string.transform_type)).text { "-" },
            DataTable.ActionsColumn(dataTableWarehouseDocuments)
        )
    }

    override fun showTransformDialog(warehouseDocumentEntity: WarehouseDocumentEntity?, editable: Boolean) {
        TransformDialogFragment(
            warehouseDocumentEntity = warehouseDocumentEntity,
            isEditable = editable
        ).apply {
            // Appending a random UUID gives each dialog its own tag, so opening another one never
            // reuses an existing tag.
            show(parentFragmentManager, "TransformFragmentTransformDialog${UUID.randomUUID()}")
            // Registering this fragment as the target lets the dialog reach the fragment that
            // opened it.
            setTargetFragment(this@TransformFragment, 0)
        }
    }

    companion object {
        const val TAG = "TransformFragment"
    }

    fun deleteWarehouseDocument(warehouseDocumentEntity: WarehouseDocumentEntity) {
        // This is a soft delete: the document is updated with deleted set to true and the current
        // user's id, which may be null.
        ecrModel.warehouseDocumentProvider.update(
            document = warehouseDocumentEntity,
            userId = ecrModel.userService.currentUser?._id,
            deleted = true
        ) { updatedWarehouseDocument, exception ->
            if (exception != null) {
                this.context?.let { ctx ->
                    Snack.build(ctx).setText(exception.message.toString()).setBackgroundColor(Snack.COLOR_ERROR).setAboveDialogFooterElements().show()
                }
            } else {
                // Stock is reversed on the callback's thread before the success snack is posted to
                // the main thread.
                updateDeletedWarehouseDocumentStock(warehouseDocumentEntity = updatedWarehouseDocument)

                MainThreadExecutor().execute {
                    this.context?.let { ctx -> Snack.build(ctx).setText(ctx.getString(R.string.transformation_deleted)).setBackgroundColor(Snack.COLOR_SUCCESS).setAboveDialogFooterElements().show() }
                }
            }
        }
    }

    private fun updateDeletedWarehouseDocumentStock(warehouseDocumentEntity: WarehouseDocumentEntity?) {
        // Documents dated now or earlier, or with no date, get their stock reversed; for example,
        // a document dated tomorrow makes after return true, so only the table is refreshed. A
        // null entity enters the branch but stops at its null _id.
        if (warehouseDocumentEntity?.warehouseDocumentDate?.after(Date()) != true) {
            warehouseDocumentEntity?._id?.let { ecrModel.warehouseDocumentItemProvider.find(warehouseDocumentId = it) }?.forEach { warehouseDocumentItem ->
                if (warehouseDocumentItem.updated == true) {
                    warehouseDocumentItem.productId?.let { productId ->
                        ecrModel.stockProvider.updateStockAmount(productId = productId, differenceAmount = warehouseDocumentItem.quantity?.negate()) { _, exception ->
                            exception?.let {
                                MainThreadExecutor().execute {
                                    this.context?.let { ctx ->
                                        Snack.build(ctx).setText("${exception.message}").setBackgroundColor(Snack.COLOR_ERROR).setAboveDialogFooterElements().show()
                                    }
                                }
                            }
                        }

                        // Each ingredient's stock changes by the quantity times the map value; for
                        // example, a quantity of 2 and a value of 0.5 adds 1. Failures here are
                        // only logged, and the list that map builds is discarded.
                        warehouseDocumentItem.ingredients?.let { ingredients ->
                            ingredients.entries.map { entry ->
                                ecrModel.stockProvider.updateStockAmount(productId = entry.key, differenceAmount = warehouseDocumentItem.quantity?.multiply(entry.value)) { _, ee ->
                                    ee?.let {
                                        // TODO: show error to user
                                        Log.e("TransformFragment", "updateStock failed! $ee")
                                    }
                                }
                            }
                        }

                        // The table is refreshed once for each reversed item.
                        view?.findViewById<WarehouseDocumentDataTable>(R.id.dataTableWarehouseDocuments)?.invalidate()
                    }
                }
            }
        } else {
            view?.findViewById<WarehouseDocumentDataTable>(R.id.dataTableWarehouseDocuments)?.invalidate()
        }
    }

    private fun initHideFloatingButtonOnScrollDown() {
        requireView().findViewById<WarehouseDocumentDataTable>(R.id.dataTableWarehouseDocuments).addOnScrolledToBottomCallback { hasMoreContent, _ ->
            if (hasMoreContent && requireView().findViewById<FloatingActionButton>(R.id.createNewWarehouseDocument).isOrWillBeShown) {
                requireView().findViewById<FloatingActionButton>(R.id.createNewWarehouseDocument)?.hide()
            }
        }

        requireView().findViewById<WarehouseDocumentDataTable>(R.id.dataTableWarehouseDocuments).addOnScrollUpCallback { _, _ ->
            if (requireView().findViewById<FloatingActionButton>(R.id.createNewWarehouseDocument).isOrWillBeHidden) {
                requireView().findViewById<FloatingActionButton>(R.id.createNewWarehouseDocument)?.show()
            }
        }
    }

    override fun onDialogClosed(dialog: Fragment, dataChanged: Boolean, snackMessage: String?) {
        // A dialog closed without changes leaves the table and snacks untouched.
        if (dataChanged) {
            // update data table
            requireView().findViewById<WarehouseDocumentDataTable>(R.id.dataTableWarehouseDocuments)?.invalidate()

            // show the snack message
            snackMessage?.let {
                // The success snack appears only when the dialog passed a message.
                context?.let { Snack.build(it).setText(snackMessage).setBackgroundColor(Snack.COLOR_SUCCESS).show() }
            }
        }
    }

    override fun onResume() {
        // The table reloads before super.onResume, so changes made while this screen was in the
        // background show when it returns.
        requireView().findViewById<WarehouseDocumentDataTable>(R.id.dataTableWarehouseDocuments)?.invalidate()
        super.onResume()
    }
}
