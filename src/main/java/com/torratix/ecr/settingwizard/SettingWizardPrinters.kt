/*
 * Runs the printers step of the setup wizard: a prompt that, on confirmation, embeds a
 * PrintersFragment in this page's fragmentContainer so printers are set up without leaving the
 * wizard. Confirm works in two phases keyed on the inherited buttonClicked flag: the first press
 * embeds the editor, hides skip and relabels confirm as done. The next press shows skip again and
 * tells the parent SettingWizardDialogFragment to go to the next page. setButtonText reapplies the
 * labels for the current phase from that flag.
 */
package com.torratix.ecr.settingwizard

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.torratix.ecr.R
import com.torratix.ecr.screenSettings.printers.PrintersFragment
import com.torratix.ecr.settingwizard.settingWizardDialog.SettingWizardDialogFragment
import com.google.android.material.button.MaterialButton
import com.google.android.material.textview.MaterialTextView

class SettingWizardPrinters : BaseSettingWizardFragment() {
    companion object {
        const val TAG = "SettingWizardPrinters"
    }

    /**
     * Cached editor: null until the first confirm press, and null again once the view is
     * destroyed.
     */
    var printersFragment: PrintersFragment? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_setting_wizard_printers, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Reset button clicked state
        buttonClicked = false

        // Configure UI based on existence of printers
        if (ecrModel.printerProvider.anyPrinterExists()) {
            // If the printer provider reports any printer, the title and label switch to the
            // existing-printers texts; otherwise the layout defaults stay. buttonClicked was reset
            // just above, so each new view opens in the prompt phase.
            requireView().findViewById<MaterialTextView>(R.id.titleTextViewPrinters).text =
                context?.getString(R.string.setting_wizard_printers_title_exists)

            requireView().findViewById<MaterialTextView>(R.id.printersLabel).text =
                context?.getString(R.string.setting_wizard_printers_message)
        }

        // Set up button click listeners
        requireView().findViewById<MaterialButton>(R.id.skipPrinterButton).setOnClickListener {
            (parentFragment as? SettingWizardDialogFragment)?.goToNextPage()
        }

        // The else branch runs on every press after the first. Skip is made visible before
        // advancing, so the page has its prompt look on a later return. Under any other parent the
        // as? cast makes advancing a no-op.
        requireView().findViewById<MaterialButton>(R.id.confirmButton).setOnClickListener {
            if (!buttonClicked) {
                buttonClicked = true
                showPrintersFragment()
                requireView().findViewById<MaterialButton>(R.id.skipPrinterButton)?.visibility = View.GONE
            } else {
                // Move to next page after printers configuration
                requireView().findViewById<MaterialButton>(R.id.skipPrinterButton)?.visibility = View.VISIBLE
                (parentFragment as? SettingWizardDialogFragment)?.goToNextPage()
            }
        }

        // Handle close wizard button
        requireView().findViewById<MaterialButton>(R.id.closeWizard).setOnClickListener {
            (parentFragment as? SettingWizardDialogFragment)?.showCloseWizardDialog()
        }
    }

    private fun showPrintersFragment() {
        // Builds a PrintersFragment only when none is cached; adding it through
        // childFragmentManager keeps it scoped to this page.
        printersFragment = printersFragment ?: PrintersFragment()

        printersFragment?.let { fragment ->
            childFragmentManager.beginTransaction()
                .add(R.id.fragmentContainer, fragment)
                .commit()

            requireView().findViewById<MaterialButton>(R.id.confirmButton)
                ?.text = context?.getString(R.string.done)

            requireView().findViewById<MaterialTextView>(R.id.printersLabel)?.text =
                context?.getString(R.string.setting_wizard_printers_configure_message)
        }
    }

    override fun setButtonText() {
        if (buttonClicked) {
            // UI after printers fragment is shown
            requireView().findViewById<MaterialButton>(R.id.confirmButton)
                ?.text = context?.getString(R.string.done)

            // The configure message is set only in this branch; the else branch leaves the label's
            // current text in place.
            requireView().findViewById<MaterialTextView>(R.id.printersLabel)?.text =
                context?.getString(R.string.setting_wizard_printers_configure_message)

            requireView().findViewById<MaterialButton>(R.id.skipPrinterButton)?.visibility = View.GONE
        } else {
            // Initial UI
            requireView().findViewById<MaterialButton>(R.id.skipPrinterButton)?.visibility = View.VISIBLE
            requireView().findViewById<MaterialButton>(R.id.confirmButton)
                ?.text = context?.getString(R.string.button_yes)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The next view's first confirm press then creates a fresh PrintersFragment.
        printersFragment = null
    }
}
