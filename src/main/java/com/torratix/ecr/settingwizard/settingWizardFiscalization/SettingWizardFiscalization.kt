/*
 * Wizard page for fiscalization whose confirm button works in two stages. The first press embeds a
 * FiscalizationFragment in the page's container and hides the skip button. The second press moves
 * the hosting wizard dialog to its next page. The buttonClicked flag is reset on every view
 * creation and records which stage applies, and setButtonText redraws the button and label to
 * match it. When a certificate and its password are already stored, the title and message switch
 * to texts for an existing setup. The skip, confirm and close buttons reach the wizard only when
 * the parent fragment is a SettingWizardDialogFragment.
 */
package com.torratix.ecr.settingwizard.settingWizardFiscalization

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.torratix.ecr.R
import com.torratix.ecr.screenSettings.fiscalization.FiscalizationFragment
import com.torratix.ecr.settingwizard.BaseSettingWizardFragment
import com.torratix.ecr.settingwizard.settingWizardDialog.SettingWizardDialogFragment
import com.google.android.material.button.MaterialButton
import com.google.android.material.textview.MaterialTextView

open class SettingWizardFiscalization: BaseSettingWizardFragment(), SettingWizardFiscalizationView {

    companion object {
        const val TAG = "SettingWizardFiscalization"
    }

    private var presenter: SettingWizardFiscalizationPresenter? = null
    var fiscalizationFragment: FiscalizationFragment? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // A presenter injected through setPresenter beforehand is kept.
        if (presenter == null) {
            createPresenter()
        }
        return inflater.inflate(R.layout.fragment_setting_wizard_fiscalization, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Each new view starts back at the first stage.
        buttonClicked = false
        setupCertLabels()

        view.findViewById<MaterialButton>(R.id.skipFiscalizationButton)?.setOnClickListener {
            if (parentFragment is SettingWizardDialogFragment) {
                (parentFragment as SettingWizardDialogFragment).goToNextPage()
            }
        }

        view.findViewById<MaterialButton>(R.id.confirmButton).setOnClickListener {
            // First press shows the fiscalization form in place of the skip option.
            if (!buttonClicked) {
                buttonClicked = true
                showFiscalizationFragment()
                view.findViewById<MaterialButton>(R.id.skipFiscalizationButton)?.visibility = View.GONE
            } else {
                // Second press brings the skip button back and advances the wizard.
                view.findViewById<MaterialButton>(R.id.skipFiscalizationButton)?.visibility = View.VISIBLE
                if (parentFragment is SettingWizardDialogFragment) {
                    (parentFragment as SettingWizardDialogFragment).goToNextPage()
                }
            }
        }

        view.findViewById<MaterialButton>(R.id.closeWizard).setOnClickListener {
            if (parentFragment is SettingWizardDialogFragment) {
                (parentFragment as SettingWizardDialogFragment).showCloseWizardDialog()
            }
        }
    }

    open fun setupCertLabels() {
        val configuration = ecrModel.configService.config
        val password = ecrModel.fiscalizationService.getCertificatePassword()
        // Both the certificate and the password must be non-null and non-empty; otherwise the
        // layout's default texts stay.
        if (configuration.fiscalization.certificate != null && configuration.fiscalization.certificate!!.isNotEmpty() && password != null && password.isNotEmpty()) {
            view?.findViewById<MaterialTextView>(R.id.titleTextViewFiscalization)?.text =
                context?.getString(R.string.setting_wizard_fisc_title_exist)

            view?.findViewById<MaterialTextView>(R.id.fiscalizationLabel)?.text =
                context?.getString(R.string.setting_wizard_fisc_message_exist)
        }
    }

    override fun setPresenter(presenter: SettingWizardFiscalizationPresenter) {
        this.presenter = presenter
    }

    override fun createPresenter(): SettingWizardFiscalizationPresenter {
        this.presenter = SettingWizardFiscalizationPresenterImpl(this)
        return presenter!!
    }

    override fun setButtonText() {
        // Once the form has been shown, the button reads done and skip stays hidden; before that,
        // the button reads yes and skip is shown.
        if (buttonClicked) {
            view?.findViewById<MaterialButton>(R.id.confirmButton)?.text = context?.getString(R.string.done)
            view?.findViewById<MaterialTextView>(R.id.fiscalizationLabel)?.text = context?.getString(R.string.setting_wizard_fisc_configure_message)
            view?.findViewById<MaterialButton>(R.id.skipFiscalizationButton)?.visibility = View.GONE
        } else {
            view?.findViewById<MaterialButton>(R.id.confirmButton)?.text = context?.getString(R.string.button_yes)
            view?.findViewById<MaterialButton>(R.id.skipFiscalizationButton)?.visibility = View.VISIBLE
        }
    }

    private fun showFiscalizationFragment() {
        // Reuses an existing form fragment instead of creating a second one.
        createFiscalizationFragment()
        if (fiscalizationFragment != null) {
            // Adds the form to fragmentContainer through the child fragment manager, then sets the
            // done text and configure message, as setButtonText does for the clicked stage.
            childFragmentManager
                    .beginTransaction()
                    .add(R.id.fragmentContainer, fiscalizationFragment!!)
                    .commit()
            view?.findViewById<MaterialButton>(R.id.confirmButton)?.text = context?.getString(R.string.done)
            view?.findViewById<MaterialTextView>(R.id.fiscalizationLabel)?.text = context?.getString(R.string.setting_wizard_fisc_configure_message)
        }
    }

    override fun createFiscalizationFragment() {
        if (fiscalizationFragment == null) {
            fiscalizationFragment = FiscalizationFragment()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cleared with the view, so the next view creation builds and adds a new form.
        fiscalizationFragment = null
    }
}
