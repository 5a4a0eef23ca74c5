/*
 * Drives the payment step of the setup wizard: a prompt that, once confirmed, embeds a
 * PaymentMethodsFragment in this page so payment methods are edited in place. The inherited
 * buttonClicked flag makes the confirm button two-phase: the first press embeds the editor, hides
 * skip and shows done, and the second press restores skip and asks the parent
 * SettingWizardDialogFragment to advance. setButtonText redraws the buttons from the same flag.
 */
package com.torratix.ecr.settingwizard

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.torratix.ecr.R
import com.torratix.ecr.screenSettings.paymentMethods.PaymentMethodsFragment
import com.torratix.ecr.settingwizard.settingWizardDialog.SettingWizardDialogFragment
import com.google.android.material.button.MaterialButton
import com.google.android.material.textview.MaterialTextView

open class SettingWizardPaymentFragment : BaseSettingWizardFragment() {
    companion object {
        const val TAG = "SettingWizardPaymentFragment"
    }

    /**
     * Cached child editor: null until the first confirm press, and null again once the view is
     * destroyed.
     */
    var paymentMethodsFragment: PaymentMethodsFragment? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_setting_wizard_payment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Reset button clicked state
        buttonClicked = false

        // Configure UI based on existence of payment methods
        if (ecrModel.configService.getConfig().paymentMethods.activePaymentMethods.isNotEmpty()) {
            // When at least one payment method is active, the title and message switch to the
            // already-configured variants; an empty list keeps the layout's texts.
            requireView().findViewById<MaterialTextView>(R.id.titleTextViewPayment)?.text =
                context?.getString(R.string.setting_wizard_payment_title_exists)

            requireView().findViewById<MaterialTextView>(R.id.choosePaymentLabel)?.text =
                context?.getString(R.string.setting_wizard_payment_message_exists)
        }

        // Set up button click listeners
        requireView().findViewById<MaterialButton>(R.id.skipPaymentButton).setOnClickListener {
            (parentFragment as? SettingWizardDialogFragment)?.goToNextPage()
        }

        // A press with the flag already set shows skip again before leaving, so the page has its
        // prompt look if the wizard returns to it. If the parent is of another type, the as? cast
        // gives null and nothing advances.
        requireView().findViewById<MaterialButton>(R.id.confirmButton)?.setOnClickListener {
            if (!buttonClicked) {
                buttonClicked = true
                showPaymentFragment()
                requireView().findViewById<MaterialButton>(R.id.skipPaymentButton)?.apply {
                    visibility = View.GONE
                }
            } else {
                requireView().findViewById<MaterialButton>(R.id.skipPaymentButton)?.apply {
                    visibility = View.VISIBLE
                }
                (parentFragment as? SettingWizardDialogFragment)?.goToNextPage()
            }
        }

        // Handle close wizard button
        requireView().findViewById<MaterialButton>(R.id.closeWizard)?.setOnClickListener {
            (parentFragment as? SettingWizardDialogFragment)?.showCloseWizardDialog()
        }
    }

    open fun showPaymentFragment() {
        // Reuses the cached editor when there is one; adding it through childFragmentManager ties
        // the editor's lifetime to this page.
        paymentMethodsFragment = paymentMethodsFragment ?: PaymentMethodsFragment()

        paymentMethodsFragment?.let { fragment ->
            childFragmentManager.beginTransaction()
                .add(R.id.fragmentContainer, fragment)
                .commit()

            requireView().findViewById<MaterialButton>(R.id.confirmButton)
                ?.text = context?.getString(R.string.done)

            // Update message for configuring payment methods
            requireView().findViewById<MaterialTextView>(R.id.choosePaymentLabel)?.text =
                context?.getString(R.string.setting_wizard_payment_configure_message)
        }
    }

    /**
     * Only the buttons are reset, plus the message in the shown phase; the title is left
     * unchanged.
     */
    override fun setButtonText() {
        if (buttonClicked) {
            // UI after payment fragment is shown
            requireView().findViewById<MaterialButton>(R.id.skipPaymentButton)?.apply {
                visibility = View.GONE
            }
            requireView().findViewById<MaterialButton>(R.id.confirmButton)
                ?.text = context?.getString(R.string.done)

            requireView().findViewById<MaterialTextView>(R.id.choosePaymentLabel)?.text =
                context?.getString(R.string.setting_wizard_payment_configure_message)
        } else {
            // Initial UI
            requireView().findViewById<MaterialButton>(R.id.skipPaymentButton)?.apply {
                visibility = View.VISIBLE
            }
            requireView().findViewById<MaterialButton>(R.id.confirmButton)
                ?.text = context?.getString(R.string.button_yes)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dropping the cache makes the next view's first confirm press build a new
        // PaymentMethodsFragment.
        paymentMethodsFragment = null
    }
}
