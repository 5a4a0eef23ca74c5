/*
 * Dialog that creates a payment method or, when given an existing one, renames it while its type
 * stays locked. onCreate fixes the type list, and onViewCreated fills the form from paymentMethod
 * and willBeDefault and wires the buttons. Confirm validates the form and calls the config
 * service's add or update. That call's callback hides the progress overlay and then either shows
 * the error in a snack or notifies the target fragment through PaymentMethodDialogDelegate and
 * dismisses. willBeDefault and paymentMethod are kept across recreation through the saved-state
 * bundle.
 */
package com.torratix.ecr.screenSettings.paymentMethods

import android.os.Bundle
import android.text.InputFilter
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatTextView
import com.torratix.ecr.R
import com.torratix.ecr.extensions.setWindowAppearance
import com.torratix.ecr.fragments.BaseDialogFragment
import com.torratix.ecr.views.Spinner
import com.torratix.ecr.views.snacks.Snack
import com.torratix.ecrmodel.config.entities.PaymentMethod
import com.torratix.ecrmodel.paymentMethods.PaymentType
import com.torratix.ecrmodel.paymentMethods.types.CashPaymentType
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.android.material.textview.MaterialTextView
import java.io.Serializable

/**
 * A null paymentMethod means create mode; willBeDefault matters only in create mode, where it
 * prefills the name and marks the new method as default.
 */
open class PaymentMethodDialogFragment(
    private var willBeDefault: Boolean = false,
    private var paymentMethod: PaymentMethod? = null
) : BaseDialogFragment() {

    companion object {
        const val TAG = "PaymentMethodDialog"
        /**
         * Keys under which onSaveInstanceState stores the two constructor values for
         * onViewStateRestored.
         */
        private const val BUNDLE_PAYMENT_METHOD = "com.torratix.bundle.PAYMENT_METHOD"
        private const val BUNDLE_WILL_BE_DEFAULT = "com.torratix.bundle.WILL_BE_DEFAULT"
    }

    /**
     * Must be set before onCreate, which reads it once; when true only the type with id "Cash" is
     * offered and a snack is shown.
     */
    var cashOnly: Boolean = false
    /**
     * Filled in onCreate and read when the view is configured, so onCreate must run first.
     */
    lateinit var paymentMethodTypes: List<PaymentType>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before onCreateView, so the spinner list is ready when configureDialog runs.
        setPaymentMethodTypes()
    }

    open fun setPaymentMethodTypes() {
        this.paymentMethodTypes = when {
            // Keeps only the type with id "Cash"; if there is none, the list is empty.
            cashOnly -> ecrModel.paymentTypeManager.getAll().filter { it.id == "Cash" }

            // Both remaining cases offer every type; in edit mode the spinner is locked to the
            // stored type instead.
            paymentMethod == null -> ecrModel.paymentTypeManager.getAll()

            else -> ecrModel.paymentTypeManager.getAll()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        setWindowAppearance()
        return inflater.inflate(R.layout.dialog_payment_method, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        configureDialog()

        requireView().findViewById<MaterialButton>(R.id.confirmButton)
            ?.setOnClickListener {
                confirm()
            }
        requireView().findViewById<MaterialButton>(R.id.cancelButton)
            ?.setOnClickListener {
                cancel()
            }

        // In cash-only mode the snack appears above the dialog footer as soon as the view exists.
        if (cashOnly) context?.let { context ->
            Snack.build(context, dialog?.window)
                .setText(getString(R.string.return_of_goods_cash_pt_missing))
                .setBackgroundColor(Snack.COLOR_ERROR)
                .setAboveDialogFooterElements()
                .show()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putBoolean(BUNDLE_WILL_BE_DEFAULT, willBeDefault)
        // A null paymentMethod is stored as null, so on restore the field keeps its current value.
        outState.putSerializable(BUNDLE_PAYMENT_METHOD, paymentMethod as Serializable?)
        super.onSaveInstanceState(outState)
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        // Runs after onViewCreated, so configureDialog has already used the constructor values;
        // this step only reapplies the type selection and the spinner lock for an edited method.
        savedInstanceState?.let { bundle ->
            this.willBeDefault = bundle.getBoolean(BUNDLE_WILL_BE_DEFAULT)
            bundle.getSerializable(BUNDLE_PAYMENT_METHOD)?.let {
                this.paymentMethod = it as PaymentMethod
                this.setPaymentMethodForEditing()
            }
        }
        super.onViewStateRestored(savedInstanceState)
    }

    private fun configureDialog() {
        requireView().findViewById<TextInputEditText>(R.id.paymentMethodNameInputEditText).filters =
            arrayOf<InputFilter>(InputFilter.LengthFilter(40))

        // The list must be in place before the edit branch below selects the method's type in it.
        createPaymentMethodTypeAdapter()

        paymentMethod?.let { pm ->
            // Editing
            requireView().findViewById<MaterialTextView?>(R.id.paymentMethodTitle)?.text =
                getString(R.string.settings_payment_method_edit_title, pm.name ?: "")

            requireView().findViewById<TextInputEditText?>(R.id.paymentMethodNameInputEditText)?.setText(
                pm.name
            )

            requireView().findViewById<TextInputEditText?>(R.id.paymentMethodNameInputEditText)?.setSelection(
                requireView().findViewById<TextInputEditText>(R.id.paymentMethodNameInputEditText).length()
            )

            setPaymentMethodForEditing()

            requireView().findViewById<MaterialButton>(R.id.confirmButton)?.text =
                getString(R.string.button_save)
        } ?: run {
            // Creating new payment method
            requireView().findViewById<MaterialTextView?>(R.id.paymentMethodTitle)?.text =
                getString(R.string.settings_payment_method_new_title)

            // A new default method gets the cash type's display name as a suggested name, which
            // the user can change.
            if (willBeDefault) requireView().findViewById<TextInputEditText?>(R.id.paymentMethodNameInputEditText)?.setText(
                context?.getText(
                    CashPaymentType(ecrModel).nameResourceId
                )
            )
            requireView().findViewById<MaterialButton>(R.id.confirmButton)?.text =
                getString(R.string.button_create)
        }
    }

    private fun confirm() {
        // Disabled at once so a second tap cannot start a second save; it is re-enabled on a
        // validation failure here or in the save callback.
        requireView().findViewById<MaterialButton>(R.id.confirmButton)?.isEnabled = false

        val name = requireView().findViewById<TextInputEditText>(R.id.paymentMethodNameInputEditText)?.text.toString()
        val typeId = getPaymentTypeId()

        // Stops when the name is empty, or when a new method has no selected type; editing method
        // "m1" with nothing selected still passes, because update needs no type.
        if ((typeId == null && paymentMethod?.id == null) || name.isEmpty()) {
            // Only an empty name gets a field error; a missing type fails without a message.
            if (name.isEmpty()) requireView().findViewById<TextInputLayout>(R.id.paymentMethodNameTextInputLayout)?.error =
                getString(R.string.error_field_empty)

            requireView().findViewById<MaterialButton>(R.id.confirmButton)?.isEnabled = true
            return
        }

        // An existing id means update, keeping the stored isDefault flag; otherwise a new method
        // is created with willBeDefault.
        paymentMethod?.id?.let {
            updatePayment(it, name, paymentMethod?.isDefault ?: false)
        } ?: run {
            // typeId cannot be null here, because the check above returns when both it and the
            // existing id are null.
            createPayment(name, typeId!!, willBeDefault)
        }
    }

    private fun cancel() {
        // Clears the saving overlay in case a save is still running, then notifies the target
        // fragment and closes.
        hideSavingProgressBar()
        val parent = (targetFragment as? PaymentMethodDialogDelegate)
        parent?.onPaymentMethodDialogCanceled()
        dialog?.dismiss()
    }

    private fun createPayment(
        name: String,
        paymentTypeId: String,
        isDefault: Boolean = false
    ) {
        showSavingProgressBar()
        // The callback may not run on the main thread: the progress helpers and the dismiss and
        // button calls below post to the UI thread.
        ecrModel.configService.config.paymentMethods.addPaymentMethod(name, paymentTypeId, isDefault) { paymentId, error ->
            hideSavingProgressBar()
            when {
                // On failure the dialog stays open with the error in a snack, and confirm is
                // re-enabled below so the user can retry.
                error != null -> {
                    // TODO: let delegate know!!
                    context?.let {
                        Snack.build(it, dialog?.window)
                            .setText(error.message.toString())
                            .setBackgroundColor(Snack.COLOR_ERROR)
                            .setAboveDialogFooterElements()
                            .show()
                    }
                    Log.e("PaymentMethodsFragment", "error when saving payment method: $error")
                }
                else -> {
                    (targetFragment?.context)?.let { context ->
                        (targetFragment as? PaymentMethodDialogDelegate)?.let {
                            // error is always null in this branch, so the delegate gets no error,
                            // the saved message and this dialog; nothing is sent if the target
                            // fragment has no context or is not a delegate.
                            it.onPaymentMethodDialogComplete(
                                error as Error?,
                                context.getString(
                                    R.string.settings_payment_method_saved,
                                    name
                                ),
                                this
                            )
                        }
                    }
                    activity?.runOnUiThread { dialog?.dismiss() }
                }
            }
            // Runs for both outcomes, so confirm is re-enabled after a success too, while the
            // dialog is being dismissed.
            activity?.runOnUiThread { requireView().findViewById<MaterialButton>(R.id.confirmButton)?.isEnabled = true }
        }
    }

    private fun updatePayment(
        paymentMethodID: String,
        name: String,
        isDefault: Boolean = false
    ) {
        showSavingProgressBar()
        ecrModel.configService.config.paymentMethods.updatePaymentMethod(paymentMethodID, name, isDefault) { paymentId, error ->
            hideSavingProgressBar()
            when {
                // Unlike createPayment, a failed update is shown in a snack but not logged.
                error != null -> {
                    context?.let {
                        Snack.build(it, dialog?.window)
                            .setText(error.message.toString())
                            .setBackgroundColor(Snack.COLOR_ERROR)
                            .setAboveDialogFooterElements()
                            .show()
                    }
                }
                else -> {
                    // Uses this dialog's own context and passes null for both the error and the
                    // dialog argument.
                    context?.let { context ->
                        (targetFragment as? PaymentMethodDialogDelegate)?.let {
                            it.onPaymentMethodDialogComplete(
                                null,
                                context.getString(
                                    R.string.settings_payment_method_saved,
                                    name
                                ),
                                null
                            )
                        }
                    }
                    activity?.runOnUiThread { dialog?.dismiss() }
                }
            }
            activity?.runOnUiThread { requireView().findViewById<MaterialButton>(R.id.confirmButton)?.isEnabled = true }
        }
    }

    private fun createPaymentMethodTypeAdapter() {
        // The cast needs the list to be an ArrayList at runtime; the first type is then
        // preselected.
        requireView().findViewById<Spinner>(R.id.paymentTypeSpinner).setList(this.paymentMethodTypes as ArrayList<PaymentType>)
        try {
            // A failed selection is only logged, so the dialog still opens; an empty list passes
            // null to selectItem.
            requireView().findViewById<Spinner>(R.id.paymentTypeSpinner).selectItem(this.paymentMethodTypes.firstOrNull())
        } catch(e: IndexOutOfBoundsException) {
            Log.e(TAG, "Couldn't select a payment type: $e")
        }
    }

    /**
     * Returns null when nothing is selected, so the null check in confirm stops a new method
     * without a type from reaching createPayment.
     */
    private fun getPaymentTypeId(): String? {
        return (requireView().findViewById<Spinner>(R.id.paymentTypeSpinner).getSelectedItem<PaymentType>())?.id
    }

    private fun setPaymentMethodForEditing() {
        // selected is null when no offered type matches the stored one, for example a non-cash
        // method opened in cash-only mode.
        val selected = paymentMethodTypes.firstOrNull { it.id == paymentMethod?.type }
        requireView().findViewById<Spinner?>(R.id.paymentTypeSpinner)?.selectItem(selected)
        // Locks the type for the rest of the dialog, because updatePayment sends only the name and
        // the default flag.
        requireView().findViewById<Spinner?>(R.id.paymentTypeSpinner)?.isEnabled = false
    }

    private fun showSavingProgressBar() {
        // Shows the container, text and spinner together; without an activity nothing changes.
        activity?.runOnUiThread {
            requireView().findViewById<LinearLayout?>(R.id.progressSaving)?.visibility = View.VISIBLE
            requireView().findViewById<AppCompatTextView?>(R.id.progressBarSavingText)?.visibility = View.VISIBLE
            requireView().findViewById<ProgressBar?>(R.id.progressBarSaving)?.visibility = View.VISIBLE
        }
    }

    private fun hideSavingProgressBar() {
        // Called from cancel and from both save callbacks; like the show helper, it does nothing
        // without an activity.
        activity?.runOnUiThread {
            requireView().findViewById<LinearLayout?>(R.id.progressSaving)?.visibility = View.GONE
            requireView().findViewById<AppCompatTextView?>(R.id.progressBarSavingText)?.visibility = View.GONE
            requireView().findViewById<ProgressBar?>(R.id.progressBarSaving)?.visibility = View.GONE
        }
    }
}
