/*
 * Collects the name, type and validity dates of an action, then opens the type-specific dialog
 * that completes it. The edited action and the picked dates live in fields that survive recreation
 * through the saved state, and the view is filled from them, falling back to the action's own
 * dates. openNextStep checks the name, copies everything onto the next dialog and makes this
 * fragment its target. The next dialog's result therefore comes back through onDialogClosed, which
 * forwards it to this dialog's own target.
 */
package com.torratix.ecr.screenWarehouse.actions

import android.app.DatePickerDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.android.material.textview.MaterialTextView
import com.torratix.ecr.R
import com.torratix.ecr.fragments.BaseDialogFragment
import com.torratix.ecr.views.Spinner
import com.torratix.ecrmodel.entity.actions.ActionEntity
import com.torratix.ecrmodel.entity.actions.ActionType
import java.util.Calendar
import java.util.Date

/**
 * First step of creating or editing an action: name, type and validity dates. "Next" opens the
 * dialog for the chosen type (amount or percentage, or free product), which reports back here;
 * the result is passed on to this dialog's target fragment.
 */
class ActionDialogFragment : BaseDialogFragment(), OnActionDialogClosed {

    companion object {
        const val TAG = "ActionDialogFragment"
    }

    /**
     * Null while creating a new action; set through setAction before the dialog is shown, and
     * restored from saved state after recreation.
     */
    private var editedAction: ActionEntity? = null
    /**
     * Dates picked by the user take priority over the edited action's dates, because onViewCreated
     * copies the action's dates only into fields that are still null.
     */
    private var dateFrom: Date? = null
    private var dateTo: Date? = null

    /** The action to edit; without one the dialog creates a new action. */
    fun setAction(action: ActionEntity?) {
        editedAction = action
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        (savedInstanceState?.getSerializable(ActionNextDialogFragment.EXTRA_ACTION) as? ActionEntity)?.let { editedAction = it }
        (savedInstanceState?.getSerializable(ActionNextDialogFragment.EXTRA_ACTION_START_DATE) as? Date)?.let { dateFrom = it }
        (savedInstanceState?.getSerializable(ActionNextDialogFragment.EXTRA_ACTION_END_DATE) as? Date)?.let { dateTo = it }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Saved under the next dialog's extra keys, and onCreate reads them back with the same
        // keys; a null value fails the cast on restore, so its field stays null.
        outState.putSerializable(ActionNextDialogFragment.EXTRA_ACTION, editedAction)
        outState.putSerializable(ActionNextDialogFragment.EXTRA_ACTION_START_DATE, dateFrom)
        outState.putSerializable(ActionNextDialogFragment.EXTRA_ACTION_END_DATE, dateTo)
        super.onSaveInstanceState(outState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.dialog_action, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val action = editedAction
        // Fills only dates that are still null, so dates picked before a recreation are not reset
        // to the action's values.
        if (dateFrom == null) dateFrom = action?.actionEffectiveFrom
        if (dateTo == null) dateTo = action?.actionEffectiveTo

        view.findViewById<MaterialTextView>(R.id.titleTextView)?.text =
            getString(if (action == null) R.string.lbl_new_action else R.string.lbl_edit_action)
        // Sets the name only on a fresh start; after recreation the edit text restores what the
        // user typed.
        if (savedInstanceState == null) view.findViewById<TextInputEditText>(R.id.actionName)?.setText(action?.name)

        // Lists every action type in declaration order; a new action starts on the first one.
        val types = arrayListOf(*ActionType.values())
        view.findViewById<Spinner>(R.id.actionTypeSpinner)?.apply {
            setList(types)
            selectItem(action?.actionType ?: types.first())
            // The type of an existing action is fixed, since its details depend on it.
            isEnabled = action == null
        }

        // Fills the date fields once here; the click listeners fill them again after each pick.
        showDates()
        view.findViewById<TextInputEditText>(R.id.actionDateFrom)?.setOnClickListener {
            pickDate(dateFrom) { dateFrom = it; showDates() }
        }
        view.findViewById<TextInputEditText>(R.id.actionDateTo)?.setOnClickListener {
            pickDate(dateTo) { dateTo = it; showDates() }
        }
        view.findViewById<MaterialButton>(R.id.cancelButton)?.setOnClickListener { dismiss() }
        view.findViewById<MaterialButton>(R.id.nextButton)?.setOnClickListener { openNextStep() }
    }

    private fun showDates() {
        requireView().findViewById<TextInputEditText>(R.id.actionDateFrom)?.setText(dateFrom?.let { dateFormatter.formatShortDate(requireContext(), it) })
        requireView().findViewById<TextInputEditText>(R.id.actionDateTo)?.setText(dateTo?.let { dateFormatter.formatShortDate(requireContext(), it) })
    }

    private fun pickDate(current: Date?, onPicked: (Date) -> Unit) {
        // The picker opens on today when no date is set yet.
        val calendar = Calendar.getInstance().apply { time = current ?: Date() }
        DatePickerDialog(requireContext(), R.style.ECRDesign_datepicker, { _, year, month, day ->
            onPicked(Calendar.getInstance().apply {
                // clear() zeroes the time-of-day fields, so a picked date carries no leftover
                // hours from now; the zero-based month from DatePickerDialog goes straight into
                // Calendar.set.
                clear()
                set(year, month, day)
            }.time)
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show()
    }

    private fun openNextStep() {
        val nameLayout = requireView().findViewById<TextInputLayout>(R.id.actionNameInputLayout)
        // The name is trimmed, so a name of only spaces becomes empty and blocks the next step.
        val name = requireView().findViewById<TextInputEditText>(R.id.actionName)?.text?.toString()?.trim().orEmpty()
        if (name.isEmpty()) {
            nameLayout?.error = getString(R.string.error_field_empty)
            return
        }
        // Removes an earlier error once the name is valid.
        nameLayout?.error = null
        // Stops without a message when no type is selected or the spinner is not found.
        val type = requireView().findViewById<Spinner>(R.id.actionTypeSpinner)?.getSelectedItem<ActionType>() ?: return

        // A free product action gets its own dialog; every other type goes to the shared amount or
        // percentage dialog.
        val next = if (type == ActionType.FREE_PRODUCT_ACTION) ActionNextProductFreeDialogFragment() else ActionNextDialogFragment()
        next.action = editedAction
        next.actionType = type
        next.name = name
        next.dateFrom = dateFrom
        next.dateTo = dateTo
        // Times come only from the edited action because this step has no time fields, so a new
        // action passes null.
        next.timeFrom = editedAction?.timeFrom
        next.timeTo = editedAction?.timeTo
        // Hands over this dialog's window size in pixels; these values stay unset when there is no
        // dialog window.
        dialog?.window?.decorView?.let {
            next.dialogWidth = it.width
            next.dialogHeight = it.height
        }
        // Makes this dialog the target so the next dialog reports back through onDialogClosed; the
        // request code 0 is not read here.
        next.setTargetFragment(this, 0)
        // The tag joins TAG and the class name, for example "ActionDialogFragment
        // ActionNextDialogFragment".
        next.show(parentFragmentManager, "$TAG ${next.javaClass.simpleName}")
    }

    override fun onDialogClosed(dialog: Fragment, dataChanged: Boolean, snackMessage: String?) {
        (targetFragment as? OnActionDialogClosed)?.onDialogClosed(this, dataChanged, snackMessage)
        // Every close is forwarded, changed or not, but this step closes only on a change;
        // otherwise the user is back on this step.
        if (dataChanged) dismiss()
    }
}
