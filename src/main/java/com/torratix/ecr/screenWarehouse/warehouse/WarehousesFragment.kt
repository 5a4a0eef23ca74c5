/*
 * Shows warehouses in a paged data table and, only for users with the WRITE_WAREHOUSE permission,
 * adds create, edit and delete actions to it. onViewCreated locks the drawer and gives the table
 * the model and a new WarehousesViewModel. It then either installs the floating button and the row
 * actions or hides the button. Create and edit open WarehouseDialogFragment with this fragment as
 * target, and onDialogClosed shows the returned message and invalidates the table. Delete first
 * asks the product provider whether a product still refers to the warehouse, then asks for
 * confirmation and either deletes it or shows an error snack.
 */
package com.torratix.ecr.screenWarehouse.warehouse

import android.os.Bundle
import android.util.Log
import android.view.View
import com.torratix.ecr.R
import com.torratix.ecr.MainDrawer
import com.torratix.ecr.fragments.BaseViewStubFragment
import com.torratix.ecr.hostActivity
import com.torratix.ecr.views.ConfirmDeleteDialog
import com.torratix.ecr.views.snacks.Snack
import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.entity.warehouse.WarehouseEntity
import com.google.android.material.floatingactionbutton.FloatingActionButton
import java.util.UUID

class WarehousesFragment : BaseViewStubFragment(), WarehousesDialogFragmentDelegate {

    override fun getViewStubLayoutResource(): Int =
        R.layout.fragment_warehouses

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        hostActivity().mainDrawer.configure(MainDrawer.Behavior.LOCKED)

        requireView().findViewById<WarehousesDataTable>(R.id.dataTableWarehouses).setEcrModel(ecrModel)
        requireView().findViewById<WarehousesDataTable>(R.id.dataTableWarehouses).setViewModel(WarehousesViewModel(ecrModel), this)

        if (ecrModel.userService.currentUserHasPermission("WRITE_WAREHOUSE")) {
            initHideFloatingButtonOnScrollDown()

            requireView().findViewById<FloatingActionButton>(R.id.createNewWarehouseFab).setOnClickListener {
                val dialog = WarehouseDialogFragment()
                // The random UUID suffix gives every dialog a distinct tag, so two dialogs never
                // share one.
                dialog.show(parentFragmentManager, "WarehousesFragmentEditWarehousesDialog" + UUID.randomUUID())
                // The target is this fragment, which implements WarehousesDialogFragmentDelegate.
                dialog.setTargetFragment(this, 0)
            }

            // Edit uses the same dialog class, seeded with the clicked warehouse.
            requireView().findViewById<WarehousesDataTable>(R.id.dataTableWarehouses)?.setEditAction { _, warehouse ->
                val dialog = WarehouseDialogFragment(warehouse)
                dialog.show(parentFragmentManager, "WarehousesFragmentEditWarehousesDialog" + UUID.randomUUID())
                dialog.setTargetFragment(this@WarehousesFragment, 0)
            }

            // A warehouse without an _id gets no dialog at all, and the usage check finishes
            // before the confirmation dialog is built.
            requireView().findViewById<WarehousesDataTable>(R.id.dataTableWarehouses)?.setDeleteAction { _, warehouse ->
                warehouse._id?.let { id ->
                    getIsInUseByProduct(id) { isUsedByProduct ->
                        val dialog = context?.let { ConfirmDeleteDialog(it) }
                        dialog?.setMessage(getString(R.string.warehouse_warehouses_delete_warehouse_confirmation_dialog_msg, warehouse.name))
                        dialog?.setOnConfirm {
                            // A warehouse still referenced by a product is kept, and the user sees
                            // an error snack instead.
                            if (!isUsedByProduct) {
                                deleteWarehouse(warehouse)
                            } else {
                                this@WarehousesFragment.activity?.let {
                                    Snack.build(it)
                                        .setText(getString(R.string.warehouse_warehouses_delete_failed_for_being_used_msg))
                                        .setBackgroundColor(Snack.COLOR_ERROR)
                                        .show()
                                }
                            }
                            // The table is invalidated after either branch so that it reloads its
                            // pages.
                            requireView().findViewById<WarehousesDataTable>(R.id.dataTableWarehouses)?.invalidate()
                        }
                        dialog?.show()
                    }
                }
            }
        } else {
            // Without write permission the create button is hidden and the edit and delete actions
            // are never installed.
            requireView().findViewById<FloatingActionButton>(R.id.createNewWarehouseFab)?.hide()
        }
    }

    private fun initHideFloatingButtonOnScrollDown() {
        // The button hides on reaching the bottom; the isOrWillBeShown check stops a hide from
        // being started again while one is already in progress.
        requireView().findViewById<WarehousesDataTable>(R.id.dataTableWarehouses).addOnScrolledToBottomCallback { isBottom, _ ->
            if (isBottom && requireView().findViewById<FloatingActionButton>(R.id.createNewWarehouseFab).isOrWillBeShown) {
                requireView().findViewById<FloatingActionButton>(R.id.createNewWarehouseFab)?.hide()
            }
        }
        // Any upward scroll shows the button again if it is hidden or is being hidden.
        requireView().findViewById<WarehousesDataTable>(R.id.dataTableWarehouses).addOnScrollUpCallback { _, _ ->
            if (requireView().findViewById<FloatingActionButton>(R.id.createNewWarehouseFab).isOrWillBeHidden) {
                requireView().findViewById<FloatingActionButton>(R.id.createNewWarehouseFab)?.show()
            }
        }
    }

    /**
     * Passes true to completion only when the product found for warehouseId lists that id in its
     * warehouses; a null product or a null list counts as not in use.
     */
    private fun getIsInUseByProduct(warehouseId: EntityId, completion: (Boolean) -> Unit) {
        ecrModel.productProvider.findByWarehouseId(warehouseId) { product ->
            if (product == null) {
                completion(false)
            } else {
                completion(product.warehouses?.contains(warehouseId) == true)
            }
        }
    }

    /**
     * Deletes by _id and reports the result as a snack; a null warehouse or id does nothing, and
     * no snack appears if the fragment has lost its context when the callback runs.
     */
    fun deleteWarehouse(warehouse: WarehouseEntity?) {
        warehouse?._id?.run {
            ecrModel.warehouseProvider.delete(this) { _, error ->
                if (error == null) {
                    context?.let {
                        Snack.build(it)
                            .setText(getString(R.string.warehouse_warehouses_delete_success, warehouse.name ?: ""))
                            .setBackgroundColor(Snack.COLOR_SUCCESS)
                            .setAboveDialogFooterElements()
                            .show()
                    }
                } else {
                    Log.e(TAG, "error when deleting warehouse: $error")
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
    }

    /**
     * A null message still shows an empty success snack before the table reloads.
     */
    override fun onDialogClosed(snackMessage: String?, entity: WarehouseEntity?) {
        context?.let {
            Snack.build(it)
                .setText(snackMessage ?: "")
                .setBackgroundColor(Snack.COLOR_SUCCESS)
                .setAboveDialogFooterElements()
                .show()
        }
        requireView().findViewById<WarehousesDataTable>(R.id.dataTableWarehouses)?.invalidate()
    }

    companion object {
        const val TAG = "WarehousesFragment"
    }
}
