/*
 * Wizard page for VAT groups with a two-step confirm flow tracked by buttonClicked. The first
 * confirm tap embeds a Cro VAT groups fragment and hides the skip button. The second tap shows
 * skip again and asks the parent wizard dialog to advance. Skip and close also go through the
 * parent, but only when the parent is a SettingWizardDialogFragment. setButtonText redraws the
 * labels to match whichever step buttonClicked records.
 */
package com.torratix.ecr.cro.settingwizard

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.torratix.ecr.cro.R
import com.torratix.ecr.cro.screenSettings.vatgroups.VatGroupsFragmentCro
import com.torratix.ecr.settingwizard.BaseSettingWizardFragment
import com.torratix.ecr.settingwizard.settingWizardDialog.SettingWizardDialogFragment
import com.google.android.material.button.MaterialButton
import com.google.android.material.textview.MaterialTextView

class SettingWizardVatGroupsCro : BaseSettingWizardFragment() {

    /**
     * Stays null until the first confirm tap.
     */
    var vatGroupsFragment: VatGroupsFragmentCro? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(com.torratix.ecr.R.layout.fragment_setting_wizard_vat, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Reset every time the view is created, so a recreated view starts at the first step even
        // if the flag was set before.
        buttonClicked = false

        // If at least one VAT is inactive, the title and prompt switch to their "exists" variants.
        // An empty list, or a list where every VAT is active, keeps the layout's texts. For
        // example, three VATs with one inactive switches both texts.
        if (ecrModel.configService.getConfig().vats.getAllVats().filter { it.active == false }.isNotEmpty()){
            requireView().findViewById<MaterialTextView>(R.id.titleTextViewVat)?.text =
                context?.getString(com.torratix.ecr.R.string.setting_wizard_vat_title_exists)

            requireView().findViewById<MaterialTextView>(R.id.chooseVatLabel)?.text =
                context?.getString(com.torratix.ecr.R.string.setting_wizard_vat_message_exists)
        }

        requireView().findViewById<MaterialButton>(R.id.skipVatButton)?.let {
            it.setOnClickListener {
                // as? gives null for any other parent, so the tap then does nothing.
                val settingWizardDialogFragment = (parentFragment as? SettingWizardDialogFragment)
                settingWizardDialogFragment?.goToNextPage()
            }
        }
        requireView().findViewById<MaterialButton>(R.id.confirmButton).setOnClickListener {
            // First tap: show the child editor and hide skip. Setting the flag first makes the
            // next tap take the other branch.
            if (!buttonClicked){
                buttonClicked = true
                showVatGroupsFragment()
                requireView().findViewById<MaterialButton>(R.id.skipVatButton)?.let {
                    it.visibility = View.GONE
                }
            } else {
                requireView().findViewById<MaterialButton>(R.id.skipVatButton)?.let {
                    it.visibility = View.VISIBLE
                }
                val settingWizardDialogFragment = (parentFragment as? SettingWizardDialogFragment)
                settingWizardDialogFragment?.goToNextPage()
            }
        }

        requireView().findViewById<MaterialButton>(R.id.closeWizard).setOnClickListener {
            val settingWizardDialogFragment = (parentFragment as? SettingWizardDialogFragment)
            settingWizardDialogFragment?.showCloseWizardDialog()
        }
    }

    /**
     * Reapplies the texts for the current step. The first step shows skip and labels confirm with
     * the yes string. The second step labels confirm as done, sets the configure prompt and hides
     * skip.
     */
    override fun setButtonText(){
        if (buttonClicked) {
            requireView().findViewById<MaterialButton>(R.id.confirmButton)?.text =
                context?.getString(com.torratix.ecr.R.string.done)

            requireView().findViewById<MaterialTextView>(R.id.chooseVatLabel)?.text =
                context?.getString(com.torratix.ecr.R.string.setting_wizard_vat_configure_message)

            requireView().findViewById<MaterialButton>(R.id.skipVatButton)?.let {
                it.visibility = View.GONE
            }
        } else {
            requireView().findViewById<MaterialButton>(R.id.skipVatButton)?.let {
                it.visibility = View.VISIBLE
            }
            requireView().findViewById<MaterialButton>(R.id.confirmButton)?.text =
                context?.getString(com.torratix.ecr.R.string.button_yes)
        }
    }

    private fun showVatGroupsFragment() {
        // Created once and reused; each call commits a replace transaction into the
        // container, which keeps the instance if it is already there.
        if (vatGroupsFragment == null) {
            vatGroupsFragment = VatGroupsFragmentCro()
        }
        // The labels are set here as well as in setButtonText, so the second-step texts appear
        // right after the tap without waiting for another call.
        vatGroupsFragment?.let{
            childFragmentManager
                .beginTransaction()
                .replace(com.torratix.ecr.R.id.fragmentContainer, it)
                .commit()
            requireView().findViewById<MaterialButton>(R.id.confirmButton)?.text =
                context?.getString(com.torratix.ecr.R.string.done)

            requireView().findViewById<MaterialTextView>(R.id.chooseVatLabel)?.text =
                context?.getString(com.torratix.ecr.R.string.setting_wizard_vat_configure_message)
        }

    }
    companion object {
        const val TAG = "SettingWizardVatGroupsCro"
    }
}
