/*
 * Handles the VAT step of the setup wizard: a prompt that, when confirmed, places a
 * VatGroupsFragment into this page's fragmentContainer so VAT groups are edited inside the wizard.
 * The inherited buttonClicked flag splits confirm into two presses: the first embeds the editor,
 * hides skip and renames confirm to done. The second brings skip back and asks the parent
 * SettingWizardDialogFragment for the next page. setButtonText repaints the buttons and label to
 * match the flag.
 */
package com.torratix.ecr.settingwizard

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.torratix.ecr.R
import com.torratix.ecr.screenSettings.vatgroups.VatGroupsFragment
import com.torratix.ecr.settingwizard.settingWizardDialog.SettingWizardDialogFragment
import com.google.android.material.button.MaterialButton
import com.google.android.material.textview.MaterialTextView

class SettingWizardVatGroups : BaseSettingWizardFragment() {
    companion object {
        const val TAG = "SettingWizardVatGroups"
    }

    /**
     * Cached editor used by showVatGroupsFragment; it is cleared along with the view.
     */
    var vatGroupsFragment: VatGroupsFragment? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_setting_wizard_vat, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Reset button clicked state
        buttonClicked = false

        // Configure UI based on existence of active VAT entries
        if (ecrModel.configService.getConfig().vats.getAllVats().filter { it.active == true }.any()) {
            // Only VATs whose active is exactly true count, so null or false entries are ignored.
            // For example, with three VATs of which one is active, any() is true and the
            // existing-VAT title and message replace the defaults.
            requireView().findViewById<MaterialTextView>(R.id.titleTextViewVat)?.text =
                context?.getString(R.string.setting_wizard_vat_title_exists)

            requireView().findViewById<MaterialTextView>(R.id.chooseVatLabel)?.text =
                context?.getString(R.string.setting_wizard_vat_message_exists)
        }

        // Set up button click listeners
        requireView().findViewById<MaterialButton>(R.id.skipVatButton)?.setOnClickListener {
            (parentFragment as? SettingWizardDialogFragment)?.goToNextPage()
        }

        // After the first press the flag stays true, so every later press shows skip again and
        // advances. Outside a SettingWizardDialogFragment parent the as? cast is null and the page
        // stays.
        requireView().findViewById<MaterialButton>(R.id.confirmButton).setOnClickListener {
            if (!buttonClicked) {
                buttonClicked = true
                showVatGroupsFragment()
                requireView().findViewById<MaterialButton>(R.id.skipVatButton)?.visibility = View.GONE
            } else {
                requireView().findViewById<MaterialButton>(R.id.skipVatButton)?.visibility = View.VISIBLE
                (parentFragment as? SettingWizardDialogFragment)?.goToNextPage()
            }
        }

        // Handle close wizard button
        requireView().findViewById<MaterialButton>(R.id.closeWizard).setOnClickListener {
            (parentFragment as? SettingWizardDialogFragment)?.showCloseWizardDialog()
        }
    }

    private fun showVatGroupsFragment() {
        // Creates a VatGroupsFragment only when none is cached; the transaction goes through
        // childFragmentManager so the editor belongs to this page.
        vatGroupsFragment = vatGroupsFragment ?: VatGroupsFragment()

        vatGroupsFragment?.let { fragment ->
            childFragmentManager.beginTransaction()
                .add(R.id.fragmentContainer, fragment)
                .commit()

            requireView().findViewById<MaterialButton>(R.id.confirmButton)
                ?.text = context?.getString(R.string.done)

            // Update message for configuring VAT groups
            requireView().findViewById<MaterialTextView>(R.id.chooseVatLabel)?.text =
                context?.getString(R.string.setting_wizard_vat_configure_message)
        }
    }

    override fun setButtonText() {
        if (buttonClicked) {
            // UI after VAT groups fragment is shown
            requireView().findViewById<MaterialButton>(R.id.confirmButton)
                ?.text = context?.getString(R.string.done)

            // The label gets the configure message only in this phase; the initial branch leaves
            // whatever text the label already has.
            requireView().findViewById<MaterialTextView>(R.id.chooseVatLabel)?.text =
                context?.getString(R.string.setting_wizard_vat_configure_message)

            requireView().findViewById<MaterialButton>(R.id.skipVatButton)?.apply {
                visibility = View.GONE
            }
        } else {
            // Initial UI
            requireView().findViewById<MaterialButton>(R.id.skipVatButton)?.visibility = View.VISIBLE
            requireView().findViewById<MaterialButton>(R.id.confirmButton)?.text =
                context?.getString(R.string.button_yes)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // A view created later then starts with no cached editor.
        vatGroupsFragment = null
    }
}
