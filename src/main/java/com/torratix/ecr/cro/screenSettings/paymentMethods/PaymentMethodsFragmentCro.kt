/*
 * Shows the payment-method settings screen and wires the data table's edit, delete and
 * set-as-default actions, plus a button that creates a new method. Editing and creating both open
 * PaymentMethodDialogFragmentCro, with this fragment as its target. The table is refreshed through
 * one shared channel: writing true to the injected listener's liveDataListener fires the observer
 * registered in onViewCreated, which invalidates the table. The SoftPOS method is blocked from
 * editing and from being set as default. Delete and set-as-default do nothing while isBlocked is
 * true.
 */
package com.torratix.ecr.cro.screenSettings.paymentMethods

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import androidx.annotation.LayoutRes
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentManager
import com.torratix.ecr.cro.R
import com.torratix.ecr.cro.utils.PaymentMethodSetupListener
import com.torratix.ecr.fragments.BaseDialogFragment
import com.torratix.ecr.screenSettings.paymentMethods.PaymentMethodsDataTable
import com.torratix.ecr.screenSettings.paymentMethods.PaymentMethodsFragment
import com.torratix.ecr.views.ConfirmDeleteDialog
import com.torratix.ecr.views.snacks.Snack
import com.google.android.material.floatingactionbutton.FloatingActionButton
import org.koin.android.ext.android.inject
import com.torratix.ecr.R as EcrR

class PaymentMethodsFragmentCro : PaymentMethodsFragment() {

    companion object {
        const val TAG = "PAYMENT_METHODS_FRAGMENT_CRO"
        /**
         * This is compared exactly against paymentMethod.name. A matching entry shows
         * showUnsupportedDialog instead of being edited or made default.
         */
        const val SOFT_POS_PAYMENT_METHOD = "A1 PocketPOS"
    }

    /**
     * Koin injects this lazily on first access. Any value written to its liveDataListener triggers
     * the table refresh below.
     */
    internal val paymentMethodSetupListener: PaymentMethodSetupListener by inject()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val v = inflater.inflate(R.layout.fragment_viewstub, container, false)
        val stub = v.findViewById<ViewStub>(R.id.fragmentViewStub)
        // The layout resource must be set before stub.inflate(). The ViewStub inflates whatever
        // layout it holds at that moment and then replaces itself.
        stub.layoutResource = getViewStubLayoutResource()
        stub.inflate()
        afterViewStubInflated(v)
        return v
    }

    @LayoutRes
    override fun getViewStubLayoutResource(): Int {
        return EcrR.layout.fragment_settings_payment_methods
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The observer is bound to viewLifecycleOwner, so it stops when the view is destroyed. The
        // emitted value is ignored, so every emission invalidates the table.
        paymentMethodSetupListener.liveDataListener.observe(viewLifecycleOwner) {
            requireView().findViewById<PaymentMethodsDataTable>(R.id.dataTablePaymentMethods).invalidate()
        }
    }

    override fun setupEditAction(safeFragmentManager: FragmentManager) {
        // A row whose name equals SOFT_POS_PAYMENT_METHOD only shows the unsupported dialog. Any
        // other row opens the dialog pre-filled with that payment method.
        requireView().findViewById<PaymentMethodsDataTable>(R.id.dataTablePaymentMethods).primaryAction = { _, paymentMethod ->
            if (paymentMethod.name == SOFT_POS_PAYMENT_METHOD) showUnsupportedDialog()
            else
                PaymentMethodDialogFragmentCro(paymentMethod = paymentMethod).apply {
                    show(safeFragmentManager, "$TAG${PaymentMethodDialogFragmentCro.TAG}")
                    // This registers this fragment as the dialog's target, with request code 0.
                    setTargetFragment(this@PaymentMethodsFragmentCro, 0)
                }
        }
    }

    override fun setupCreatePaymentButton(safeFragmentManager: FragmentManager) {
        requireView().findViewById<FloatingActionButton>(R.id.createNewPaymentMethodFab).show()
        requireView().findViewById<FloatingActionButton>(R.id.createNewPaymentMethodFab).setOnClickListener {
            // Default arguments are used here: willBeDefault false and paymentMethod null, so the
            // dialog starts empty for a new method.
            PaymentMethodDialogFragmentCro().apply {
                show(safeFragmentManager, "$TAG${PaymentMethodDialogFragmentCro.TAG}")
                setTargetFragment(this@PaymentMethodsFragmentCro, 0)
            }
        }
    }

    override fun setupDeleteAction() {
        // The label lets each early return leave only this lambda.
        requireView().findViewById<PaymentMethodsDataTable>(R.id.dataTablePaymentMethods).deleteAction = setDeleteAction@{ _, paymentMethod ->
            if(isBlocked) return@setDeleteAction
            // A null id skips the lookup, so relatedAction stays null and deletion proceeds to the
            // confirmation step. A method used by an action is never deleted; only a warning is
            // shown.
            val relatedAction = paymentMethod.id?.let { ecrModel.actionProvider.findActionByPaymentMethodId(it) }
            if (relatedAction != null) {
                context?.let {
                    Snack.build(it)
                        .setText(it.getString(EcrR.string.msg_payment_method_has_related_action))
                        .setBackgroundColor(Snack.COLOR_WARNING)
                        .show()
                }
                return@setDeleteAction
            }

            var confirmationDialog: ConfirmDeleteDialog? = null
            // With no context the dialog stays null, and every following call is skipped, so
            // nothing is deleted.
            confirmationDialog = context?.let { ConfirmDeleteDialog(it) }
            confirmationDialog?.setMessage(getString(EcrR.string.settings_payment_method_confirmation_dialog_msg, paymentMethod.name))
            // Deletion and the table refresh happen only when the user confirms.
            confirmationDialog?.onConfirm = {
                deletePaymentMethod(paymentMethod)
                paymentMethodSetupListener.liveDataListener.value = true
            }
            confirmationDialog?.show()
        }
    }

    override fun setupSetAsDefaultAction() {
        requireView().findViewById<PaymentMethodsDataTable>(R.id.dataTablePaymentMethods).setAsDefaultAction = setSetAsDefaultAction@{ _, paymentMethod ->

            if (isBlocked) return@setSetAsDefaultAction

            if (paymentMethod.name == SOFT_POS_PAYMENT_METHOD) showUnsupportedDialog()
            else {

                // The values are copied to locals so the null/empty check below smart-casts them
                // to non-null for the update call.
                val paymentMethodId = paymentMethod.id
                val paymentMethodName = paymentMethod.name
                // For example, an id of "" or a null name shows the error snack and stops before
                // anything is saved.
                if (paymentMethodId.isNullOrEmpty() || paymentMethodName.isNullOrEmpty()) {
                    context?.let {
                        Snack.build(it)
                            .setText(getString(EcrR.string.error_set_as_default))
                            .setBackgroundColor(Snack.COLOR_ERROR)
                            .show()
                    }
                    return@setSetAsDefaultAction
                }

                // The progress bar is hidden at the start of the callback, whether or not an error
                // occurred.
                showSavingProgressBar()

                ecrModel.configService.config.paymentMethods.updateDefaultPaymentMethod(paymentMethodId, paymentMethodName, true) { _, error ->
                    hideSavingProgressBar()

                    // The snacks and the LiveData write run via runOnUiThread. If activity is
                    // null, neither the table refresh nor any message happens.
                    activity?.runOnUiThread {
                        context?.let {
                            if (error != null) {
                                Log.e(TAG, "Error saving default payment: ${error.message}")

                                Snack.build(it)
                                    .setText(getString(EcrR.string.error_set_as_default))
                                    .setBackgroundColor(Snack.COLOR_ERROR)
                                    .show()
                            } else {
                                // notify the observer in onViewCreated so the table is refreshed
                                paymentMethodSetupListener.liveDataListener.value = true
                                Snack.build(it)
                                    .setText(getString(EcrR.string.payment_method_saved_as_default, paymentMethodName))
                                    .setBackgroundColor(Snack.COLOR_SUCCESS)
                                    .show()
                            }
                        }
                    }
                }
            }
        }
    }

    private fun showUnsupportedDialog() {
        context?.let {
            AlertDialog.Builder(it)
                .setMessage(getString(EcrR.string.softpos_edit_or_default_not_supported))
                .setPositiveButton(EcrR.string.button_ok, null)
                .show()
        }
    }

    /**
     * Success refreshes the table and shows the given message. Failure passes the dialog's window,
     * which is null when baseDialog or its dialog is null, when building the error snack.
     */
    override fun onPaymentMethodDialogComplete(error: Error?, message: String, baseDialog: BaseDialogFragment?) {
        if (error == null) {
            accessView {
                paymentMethodSetupListener.liveDataListener.value = true
            }

            context?.let { context ->
                Snack.build(context)
                    .setText(message)
                    .setBackgroundColor(Snack.COLOR_SUCCESS)
                    .show()
            }
        } else {
            context?.let { context ->
                Snack.build(context, baseDialog?.dialog?.window)
                    .setText(error.message.toString())
                    .setBackgroundColor(Snack.COLOR_ERROR)
                    .show()
            }
        }

        // refresh the table in any case
        accessView {
            // This runs for both outcomes, so on success liveDataListener receives true twice.
            paymentMethodSetupListener.liveDataListener.value = true
        }
    }
}
