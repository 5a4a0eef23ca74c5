/*
 * Fiscalization wizard step that plugs in a FiscalizationFragmentCro and its own presenter, and
 * changes the step's texts when a certificate already exists. setupCertLabels reads the
 * certificate path from the config service, the password from the fiscalization service and the
 * name from shared preferences. Only when all three are non-empty does it switch the title and
 * label to the "exist" strings. In every other case the layout's texts stay as they are.
 */
package com.torratix.ecr.cro.settingwizard.settingWizardFiscalization

import android.content.Context
import android.content.SharedPreferences
import com.torratix.ecr.cro.screenSettings.fiscalization.FiscalizationFragmentCro
import com.torratix.ecr.settingwizard.settingWizardFiscalization.SettingWizardFiscalization
import com.torratix.ecr.settingwizard.settingWizardFiscalization.SettingWizardFiscalizationPresenter
import com.google.android.material.textview.MaterialTextView

class SettingWizardFiscalizationCro : SettingWizardFiscalization() {
    override fun createPresenter(): SettingWizardFiscalizationPresenter {
        return SettingWizardFiscalizationPresenterCroImpl(this)
    }

    override fun createFiscalizationFragment() {
        // Created once; later calls keep the existing instance.
        if (fiscalizationFragment == null) {
            fiscalizationFragment = FiscalizationFragmentCro()
        }
    }

    override fun setupCertLabels() {
        val certificatePath = ecrModel.configService.getConfig().fiscalization.certificate
        val certificatePassword = ecrModel.fiscalizationService.getCertificatePassword()

        // If a certificate exists and it has a password stored, and has a label, show a different message
        if (certificatePath != null && certificatePath.isNotEmpty() && certificatePassword != null && certificatePassword.isNotEmpty()) {
            val label: String? = getCertificateName()
            // A detached fragment yields null and a missing stored name yields an empty string,
            // and both leave the texts unchanged.
            if (label != null && label.isNotEmpty()) {
                // View IDs come from this module's R while the strings come from the base module's
                // R.
                requireView().findViewById<MaterialTextView>(com.torratix.ecr.cro.R.id.titleTextViewFiscalization)
                    ?.setText(
                        context?.getString(com.torratix.ecr.R.string.setting_wizard_fisc_title_exist)
                    )
                requireView().findViewById<MaterialTextView>(com.torratix.ecr.cro.R.id.fiscalizationLabel)
                    ?.setText(
                        context?.getString(com.torratix.ecr.R.string.setting_wizard_fisc_message_exist)
                    )
            }
        }
    }

    private fun getCertificateName(): String? {
        val preferences: SharedPreferences? =
            context?.getSharedPreferences("SHARED_PREFERENCES", Context.MODE_PRIVATE)
        // Reads the private "SHARED_PREFERENCES" file and returns an empty string when
        // CERTIFICATE_NAME was never stored.
        return preferences?.getString("CERTIFICATE_NAME", "")
    }
}
