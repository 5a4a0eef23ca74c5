/*
 * Shows a dialog for choosing the default payment method from all active ones, saves the choice
 * through the config service, and tells both the target fragment and the order screens about it.
 * onCreate copies the active methods, and onViewCreated fills the spinner on the shared picker
 * layout and wires the buttons. Picking shows a saving progress bar and calls
 * updateDefaultPaymentMethod. Only its callback hides the bar, reports to the
 * DefaultPaymentMethodDelegate, broadcasts the change and dismisses the dialog. Cancelling reports
 * defaultPaymentCanceled and dismisses at once.
 */
package com.torratix.ecr.screenCashRegister

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatTextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.torratix.ecr.R
import com.torratix.ecr.extensions.setWindowAppearance
import com.torratix.ecr.fragments.BaseDialogFragment
import com.torratix.ecr.views.Spinner
import com.torratix.ecrmodel.config.entities.PaymentMethod
import com.google.android.material.button.MaterialButton
import com.google.android.material.textview.MaterialTextView

class DefaultPaymentMethodFragment: BaseDialogFragment() {

    private lateinit var paymentMethods: ArrayList<PaymentMethod>

    /**
     * Implemented by the target fragment; defaultPaymentComplete receives the chosen name together
     * with the save error, which may be null.
     */
    interface DefaultPaymentMethodDelegate {
        fun defaultPaymentComplete(paymentMethodName: String?, error: Error?)
        fun defaultPaymentCanceled()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        paymentMethods = ArrayList<PaymentMethod>(ecrModel.configService.config.paymentMethods.activePaymentMethods)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        setWindowAppearance()
        return inflater.inflate(R.layout.dialog_pick_payment_method, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        prepareScreenTitle()
        createPaymentMethodTypeAdapter()

        requireView().findViewById<MaterialButton>(R.id.pickPaymentButton).setOnClickListener {
            showSavingProgressBar()
            (requireView().findViewById<Spinner>(R.id.paymentTypeSpinner).getSelectedItem<PaymentMethod>())?.let { paymentMethod ->
                val paymentMethodId = paymentMethod.id
                val paymentMethodName = paymentMethod.name
                // A method without an id or a name is not saved, and the dialog stays open.
                if (paymentMethodId == null || paymentMethodName == null) {
                    return@setOnClickListener
                }
                ecrModel.configService.config.paymentMethods.updateDefaultPaymentMethod(
                    paymentMethodId, paymentMethodName, true
                ) { _, error  ->
                    hideSavingProgressBar()
                    (targetFragment as? DefaultPaymentMethodDelegate)
                        ?.defaultPaymentComplete(paymentMethodName, error)
                    // Notify order screens that the payment method changed
                    val intent = Intent("com.torratix.ecr.CHOOSE_PAYMENT_METHOD")
                        .apply { addCategory("com.torratix.ecr.ORDER") }
                    // Receivers registered for this action and the ORDER category, such as the
                    // order screens, can react to the new default.
                    context?.let { LocalBroadcastManager.getInstance(it).sendBroadcast(intent) }
                    dialog?.dismiss()
                }
            }
        }

        requireView().findViewById<MaterialButton>(R.id.cancelPickPaymentButton).setOnClickListener {
            (targetFragment as? DefaultPaymentMethodDelegate)?.defaultPaymentCanceled()
            dialog?.dismiss()
        }
    }

    private fun prepareScreenTitle() {
        val title = requireView().findViewById<MaterialTextView>(R.id.paymentMethodPickerTitle)
        title.text = context?.getString(R.string.choose_default_payment_method)
    }

    /**
     * Runs on the UI thread through the activity; if the fragment has no activity, nothing is
     * shown.
     */
    private fun showSavingProgressBar(){
        activity?.runOnUiThread {
            requireView().findViewById<LinearLayout>(R.id.progressSaving)?.visibility = View.VISIBLE
            requireView().findViewById<AppCompatTextView>(R.id.progressBarSavingText)?.visibility = View.VISIBLE
            requireView().findViewById<ProgressBar>(R.id.progressBarSaving)?.visibility = View.VISIBLE
        }
    }

    /**
     * Uses view? rather than requireView because it runs from the save callback, when the view may
     * already be gone; requireView would throw in that case.
     */
    internal fun hideSavingProgressBar(){
        activity?.runOnUiThread {
            view?.findViewById<LinearLayout>(R.id.progressSaving)?.visibility = View.GONE
            view?.findViewById<AppCompatTextView>(R.id.progressBarSavingText)?.visibility = View.GONE
            view?.findViewById<ProgressBar>(R.id.progressBarSaving)?.visibility = View.GONE
        }
    }

    /**
     * Preselects the first active method. With none, the index error is logged and the spinner
     * keeps no selection.
     */
    private fun createPaymentMethodTypeAdapter() {
        requireView().findViewById<Spinner>(R.id.paymentTypeSpinner).setList(paymentMethods)
        try {
            requireView().findViewById<Spinner>(R.id.paymentTypeSpinner).selectItem(paymentMethods[0])
        } catch (err: IndexOutOfBoundsException) {
            Log.e(TAG, "Couldn't select a payment method: $err")
        }
    }

    companion object {
        const val TAG = "DefaultPaymentMethodDialog"
    }
}
