/*
 * Shows a dialog where the cashier picks one of the active payment methods of type "Cash", then
 * reports that choice to the target fragment. onCreate builds the filtered list from the config.
 * onViewCreated sets the title on the shared payment-method layout, fills the spinner with the
 * list and wires the two buttons. The result goes out only through targetFragment, and only if
 * that fragment implements CashPaymentMethodPickerDelegate.
 */
package com.torratix.ecr.screenCashRegister

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.torratix.ecr.R
import com.torratix.ecr.extensions.setWindowAppearance
import com.torratix.ecr.fragments.BaseDialogFragment
import com.torratix.ecr.views.Spinner
import com.torratix.ecrmodel.config.entities.PaymentMethod
import com.google.android.material.button.MaterialButton
import com.google.android.material.textview.MaterialTextView

class CashPaymentMethodPickerFragment: BaseDialogFragment() {

    private lateinit var cashPaymentMethods: ArrayList<PaymentMethod>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        cashPaymentMethods = ArrayList<PaymentMethod>(ecrModel.configService.config.paymentMethods.activePaymentMethods.filter {
            it.type == "Cash"
        })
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

        // The target is told only when a method is selected and the target implements the
        // delegate; the dialog closes in every case.
        requireView().findViewById<MaterialButton>(R.id.pickPaymentButton).setOnClickListener {
            (requireView().findViewById<Spinner>(R.id.paymentTypeSpinner).getSelectedItem<PaymentMethod>())?.let { paymentMethod ->
                (targetFragment as? CashPaymentMethodPickerDelegate)?.cashPaymentPickComplete(
                    paymentMethod
                )
            }
            dialog?.dismiss()
        }

        requireView().findViewById<MaterialButton>(R.id.cancelPickPaymentButton).setOnClickListener {
            dialog?.dismiss()
        }
    }

    private fun prepareScreenTitle() {
        val title = requireView().findViewById<MaterialTextView>(R.id.paymentMethodPickerTitle)
        title.text = context?.getString(R.string.choose_cash_payment_method)
    }

    /**
     * Preselects the first cash method. With an empty list the spinner keeps no selection, and the
     * index error is only logged.
     */
    private fun createPaymentMethodTypeAdapter() {
        requireView().findViewById<Spinner>(R.id.paymentTypeSpinner).setList(cashPaymentMethods)
        try {
            requireView().findViewById<Spinner>(R.id.paymentTypeSpinner).selectItem(cashPaymentMethods[0])
        } catch (err: IndexOutOfBoundsException) {
            Log.e(TAG, "Couldn't select a payment method: $err")
        }
    }

    companion object {
        const val TAG = "CashPaymentMethodPicker"
    }
}
