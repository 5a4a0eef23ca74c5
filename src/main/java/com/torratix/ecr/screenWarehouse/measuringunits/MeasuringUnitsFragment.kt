package com.torratix.ecr.screenWarehouse.measuringunits

import android.os.Bundle
import android.util.Log
import android.view.View
import com.torratix.ecr.R
import com.torratix.ecr.fragments.BaseViewStubFragment
import com.torratix.ecr.hostActivity
import com.torratix.ecr.MainDrawer
import com.torratix.ecr.views.ConfirmDeleteDialog
import com.torratix.ecr.views.snacks.Snack
import com.torratix.ecrmodel.config.entities.MeasuringUnit
import com.google.android.material.floatingactionbutton.FloatingActionButton
import kotlinx.android.synthetic.main.fragment_warehouse_measuring_units.*
import java.util.UUID

/**
 * Lists measuring units and acts as delegate for the unit dialogs it opens.
 */
class MeasuringUnitsFragment : BaseViewStubFragment(), MeasuringUnitDialogDelegate {
    override fun getViewStubLayoutResource(): Int = R.layout.fragment_warehouse_measuring_units

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        hostActivity().mainDrawer.configure(MainDrawer.Behavior.LOCKED)

        dataTableMeasuringUnits.numberFormatter = numberFormatter
        dataTableMeasuringUnits.ecrModel = ecrModel
        dataTableMeasuringUnits.setViewModel(
            MeasuringUnitsViewModel(ecrModel),
            this
        )

        // Create, edit, delete and activate actions are only wired when the user has
        // WRITE_WAREHOUSE; otherwise the add button is hidden.
        if (ecrModel.userService.currentUserHasPermission("WRITE_WAREHOUSE"))
        {
            initHideFloatingButtonOnScrollDown()

            createNewMeasuringUnitFab.setOnClickListener {
                val dialog = MeasuringUnitDialogFragment()
                // A random UUID in the tag keeps each dialog instance's tag distinct.
                dialog.show(
                    parentFragmentManager,
                    "MeasuringUnitsFragmentMeasuringUnitDialog${UUID.randomUUID()}"
                )
                // The target fragment lets the dialog call back into onUnitDialogComplete.
                dialog.setTargetFragment(this, 0)

            }
            dataTableMeasuringUnits?.apply {
                primaryAction = { _, measuringUnit ->
                    val dialog = MeasuringUnitDialogFragment(measuringUnit)
                    dialog.show(
                        parentFragmentManager,
                        "MeasuringUnitsFragmentMeasuringUnitDialog${UUID.randomUUID()}"
                    )
                    dialog.setTargetFragment(this@MeasuringUnitsFragment, 0)
                }
            }

            dataTableMeasuringUnits?.apply {
                deleteAction = { _, measuringUnit ->
                    getIsInUseByProduct(measuringUnit.id ?: "") { isUsedByProduct ->
                        this@MeasuringUnitsFragment.context
                            ?.let { ConfirmDeleteDialog(it) }
                            ?.apply {
                                setMessage(getString(R.string.warehouse_measuring_unit_confirmation_dialog_msg, measuringUnit.name))
                            }
                            ?.apply {
                                // The product check runs before the dialog opens, so a unit in use
                                // is refused on confirm with an error snack instead of being
                                // deleted.
                                onConfirm = {
                                    //handle delete
                                    if (!isUsedByProduct)
                                        deleteMeasuringUnit(measuringUnit)
                                    else
                                        activity?.let { activity ->
                                            Snack.build(activity)
                                                .setText(getString(R.string.warehouse_measuring_unit_delete_error))
                                                .setBackgroundColor(Snack.COLOR_ERROR)
                                                .show()
                                        }

                                    // Runs on every confirm, even when deletion was refused.
                                    dataTableMeasuringUnits?.invalidate()
                                }
                            }?.show()
                    }
                }
            }

            dataTableMeasuringUnits?.apply {
                // Toggles the active flag; skipped when the id or the current state is null.
                activateAction = { _, measuringUnit ->
                    val unitUuid = measuringUnit.id
                    val wasActive = measuringUnit.active

                    if (unitUuid != null && wasActive != null)
                        this@MeasuringUnitsFragment.ecrModel.configService.config.measuringUnit.changeMeasuringUnitActiveState(unitUuid, !wasActive) { data, error ->
                            if (error == null) {
                                dataTableMeasuringUnits?.invalidate()
                            }
                            else
                            {
                                activity?.let { activity ->
                                    Snack.build(activity)
                                        .setText(getString(R.string.warehouse_activate_message_error))
                                        .setBackgroundColor(Snack.COLOR_ERROR)
                                        .show()
                                }
                            }
                        }
                        }
            }
        }
        else{
            createNewMeasuringUnitFab?.hide()
        }
    }

    private fun initHideFloatingButtonOnScrollDown() {
        // Hides the add button at the bottom of the list so it cannot cover the last row, and
        // shows it again on scroll up.
        dataTableMeasuringUnits.addOnScrolledToBottomCallback { scrolledToBottom, secondsSinceLastScroll ->
            if (scrolledToBottom && createNewMeasuringUnitFab.isOrWillBeShown) createNewMeasuringUnitFab?.hide()
        }
        dataTableMeasuringUnits.addOnScrollUpCallback { secondsScrollingUp, secondsSinceLastScroll ->
            if (createNewMeasuringUnitFab.isOrWillBeHidden) createNewMeasuringUnitFab?.show()
        }
    }

    /**
     * Calls completion with true only when a found product really has this unit id; no match gives
     * false.
     */
    private fun getIsInUseByProduct(measuringUnitId: String, completion: (Boolean) -> Unit) {
        ecrModel.productProvider.findByMeasuringUnitId(measuringUnitId)
        { foundProduct ->
            if (foundProduct == null) completion(false)
            else completion(foundProduct.measuringUnitId == measuringUnitId)
        }
    }

    internal fun deleteMeasuringUnit(measuringUnit: MeasuringUnit?) {
        val measuringUnitName = measuringUnit?.name
        // A null unit or null id does nothing, and no snack is shown.
        measuringUnit?.id?.let { uuid ->
            ecrModel.configService.config.measuringUnit.deleteMeasuringUnit(uuid) { v, e ->
                if (e != null) Log.e(TAG, "error when deleting measuring unit: $e")
                // The name is read before the delete so the success message can still name the
                // unit; with no context the message is empty.
                onUnitDialogComplete(e, context?.getString(R.string.warehouse_item_deleted, measuringUnitName) ?: "")
            }
        }
    }

    /**
     * On success the table reloads and a success snack shows; on error only an error snack shows
     * and the table is not reloaded.
     */
    override fun onUnitDialogComplete(error: Error?, snackMessage: String) {
        if (error == null) {
            dataTableMeasuringUnits?.invalidate()
            context?.let { context ->
                Snack.build(context)
                    .setText(snackMessage)
                    .setBackgroundColor(Snack.COLOR_SUCCESS)
                    .show()
            }
        } else
            context?.let { context ->
                Snack.build(context)
                    .setText(error.message.toString())
                    .setBackgroundColor(Snack.COLOR_ERROR)
                    .show()
            }
    }

    companion object {
        const val TAG = "MeasuringUnitsFragment"
    }
}
