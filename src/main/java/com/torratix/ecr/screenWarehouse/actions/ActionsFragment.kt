/*
 * Shows the warehouse actions in a data table and lets users with the WRITE_WAREHOUSE permission
 * create, edit, delete, activate and mark actions as automatic. onViewCreated gives the table its
 * formatters, model and an ActionsViewModel, then sets the row callbacks only when that permission
 * is held. Each callback calls an actionProvider method: on success refreshDataTableItems
 * invalidates and redraws the table, and on failure an error snack is shown. The create and edit
 * dialogs get this fragment as their target, and the fragment implements OnActionDialogClosed,
 * which is how they report back to onDialogClosed.
 */
package com.torratix.ecr.screenWarehouse.actions

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import com.torratix.ecr.MainDrawer
import com.torratix.ecr.R
import com.torratix.ecr.fragments.BaseViewStubFragment
import com.torratix.ecr.hostActivity
import com.torratix.ecr.views.ConfirmDeleteDialog
import com.torratix.ecr.views.snacks.Snack
import com.torratix.ecrmodel.entity.actions.ActionType
import kotlinx.android.synthetic.main.fragment_actions.*
import java.util.UUID

class ActionsFragment : BaseViewStubFragment(),
    OnActionDialogClosed {

    companion object {
        const val TAG = "ActionsFragment"
    }

    override fun getViewStubLayoutResource() = R.layout.fragment_actions

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        hostActivity().mainDrawer.configure(MainDrawer.Behavior.LOCKED)

        // ActionType gets the resources before the table is given its view model; if there is no
        // context, this step is skipped.
        context?.resources?.let { ActionType.setResources(it) }
        dataTableActions?.apply {
            priceFormatter = this@ActionsFragment.priceFormatter
            numberFormatter = this@ActionsFragment.numberFormatter
            ecrModel = this@ActionsFragment.ecrModel
            // A default ActionsViewModel lists only actions that are not deleted, newest first,
            // ten per page.
            setViewModel(ActionsViewModel(), this@ActionsFragment)
        }

        refreshDataTableItems()

        // Without the permission no row callbacks are set, so taps on rows do nothing. The button
        // is made INVISIBLE rather than GONE, so it still takes up layout space.
        if (ecrModel.userService.currentUserHasPermission("WRITE_WAREHOUSE")) {
            initHideFloatingButtonOnScrollDown()
            definePrimaryAction()
            defineDeleteAction()
            defineActivationAction()
            defineAutomaticAction()

            createNewActionFab?.setOnClickListener {
                val actionDialogFragment = ActionDialogFragment()
                // The fragment is the dialog's target so that the dialog can reach it as
                // OnActionDialogClosed.
                actionDialogFragment.setTargetFragment(this@ActionsFragment, 0)
                actionDialogFragment.show(parentFragmentManager,"ActionsFragment ActionDialogFragment")
            }
            createNewActionFab?.visibility = View.VISIBLE
        } else {
            createNewActionFab?.visibility = View.INVISIBLE
        }

        refreshDataTableItems()
    }

    private fun definePrimaryAction() {
        // Editing opens the same dialog as creating, filled with the tapped action. The random
        // UUID in the tag makes each dialog tag different.
        dataTableActions?.primaryAction = { _, action ->
            val actionDialogFragment = ActionDialogFragment()
            actionDialogFragment.setAction(action)
            val entity = action.productGroupId?.let { ecrModel.productGroupProvider.getProductGroupById(
                it
            ) }
            actionDialogFragment.show(parentFragmentManager, "ActionDialogFragmentActionDialogFragment${UUID.randomUUID()}")
            actionDialogFragment.setTargetFragment(this@ActionsFragment, 0)
        }
    }

    private fun defineDeleteAction() {
        // The confirm dialog is only built when a context exists; otherwise nothing is shown and
        // nothing is deleted.
        dataTableActions?.deleteAction = { _, action ->
            val confirmDeleteDialog = context?.let {
                ConfirmDeleteDialog(
                    it
                )
            }
            confirmDeleteDialog?.setMessage(getString(R.string.confirmation_delete_action, action.name))
            confirmDeleteDialog?.onConfirm = {
                ecrModel.actionProvider.deleteAction(action) { _, ex ->
                    if (ex != null) {
                        // On failure the exception's message is shown and the table is not
                        // refreshed.
                        context?.let {
                            Snack.build(it)
                                .setText(ex.message.toString())
                                .setBackgroundColor(Snack.COLOR_ERROR)
                                .show()
                        }
                    } else {
                        refreshDataTableItems()
                        context?.let {
                            Snack.build(it)
                                .setText(getString(R.string.action_deleted, action.name))
                                .setBackgroundColor(Snack.COLOR_SUCCESS)
                                .show()
                        }
                    }
                }
            }
            confirmDeleteDialog?.show()
        }
    }

    private fun defineActivationAction() {
        // The active flag is flipped, so true becomes false. If active is null, no request is sent
        // at all.
        dataTableActions?.activateAction = { _, action ->
            action.active?.let { selected ->
                ecrModel.actionProvider.toggleActiveState(action, !selected) { _, ex ->
                    if (ex == null)  {
                        refreshDataTableItems()
                    } else {
                        activity?.let {
                            Snack.build(it)
                                .setText(getString(R.string.action_activate_message_error))
                                .setBackgroundColor(Snack.COLOR_ERROR)
                                .show()
                        }
                    }
                }
            }
        }
    }

    private fun defineAutomaticAction() {
        // Unlike the active flag, a null automatic counts as false, so the first toggle of such an
        // action sets it to true.
        dataTableActions?.automaticAction = { _, action ->
            val selected = action.automatic ?: false
            ecrModel.actionProvider.toggleAutomaticState(action, !selected) { _, ex ->
                if (ex == null)  {
                    refreshDataTableItems()
                } else {
                    activity?.let {
                        Snack.build(it)
                            .setText(getString(R.string.action_activate_message_error))
                            .setBackgroundColor(Snack.COLOR_ERROR)
                            .show()
                    }
                }
            }
        }
    }

    private fun initHideFloatingButtonOnScrollDown() {
        // The button is hidden when the list reaches its bottom, so it does not cover the last
        // row. It is only hidden if it is shown or about to be shown.
        dataTableActions?.addOnScrolledToBottomCallback { scrolledToBottom, _ ->
            if (scrolledToBottom && createNewActionFab?.isOrWillBeShown == true)
                createNewActionFab?.apply { hide() }
        }

        // Any upward scroll brings the hidden button back.
        dataTableActions?.addOnScrollUpCallback { _, _ ->
            if (createNewActionFab?.isOrWillBeHidden == true)
                createNewActionFab?.apply { show() }
        }
    }

    /**
     * Invalidates [dataTableActions] and notifies it that its data has changed.
     */
    fun refreshDataTableItems() {
        // The data is reloaded first, then the adapter is told to redraw its rows.
        dataTableActions?.invalidate()
        dataTableActions?.adapter?.notifyDataSetChanged()
    }

    override fun onDialogClosed(dialog: Fragment, dataChanged: Boolean, snackMessage: String?) {
        // Dialogs that closed without changes cause no refresh. A success snack appears only when
        // a message was passed and a context exists.
        if (dataChanged) {
            refreshDataTableItems()
            snackMessage?.let {
                context?.let { ctx ->
                    Snack.build(ctx)
                        .setText(snackMessage)
                        .setBackgroundColor(Snack.COLOR_SUCCESS)
                        .show()
                }
            }
        }
    }
}
