/*
 * Wizard payment page that uses the base module's layout and embeds a Cro payment methods fragment
 * in its child container. showPaymentFragment creates that child once, adds it, and then relabels
 * the confirm button and the prompt for the configuring step.
 */
package com.torratix.ecr.cro.settingwizard

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.torratix.ecr.cro.R
import com.torratix.ecr.cro.screenSettings.paymentMethods.PaymentMethodsFragmentCro
import com.torratix.ecr.settingwizard.SettingWizardPaymentFragment
import com.google.android.material.button.MaterialButton
import com.google.android.material.textview.MaterialTextView

class SettingWizardPaymentFragmentCro : SettingWizardPaymentFragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(com.torratix.ecr.R.layout.fragment_setting_wizard_payment, container, false)
    }

    override fun showPaymentFragment() {
        // The instance is kept in the field, so later calls reuse it instead of building a new
        // one.
        if (paymentMethodsFragment == null) {
            paymentMethodsFragment = PaymentMethodsFragmentCro()
        }

        paymentMethodsFragment?.let{
            // This is an add, not a replace. commit is asynchronous, so the child is attached only
            // after this method returns.
            childFragmentManager
                .beginTransaction()
                .add(com.torratix.ecr.R.id.fragmentContainer, it)
                .commit()
            // findViewById may return null. The safe call then skips the relabel instead of
            // throwing.
            requireView().findViewById<MaterialButton>(R.id.confirmButton)?.text =
                context?.getString(com.torratix.ecr.R.string.done)

            requireView().findViewById<MaterialTextView>(R.id.choosePaymentLabel)?.text =
                context?.getString(com.torratix.ecr.R.string.setting_wizard_payment_configure_message)
        }
    }

}
