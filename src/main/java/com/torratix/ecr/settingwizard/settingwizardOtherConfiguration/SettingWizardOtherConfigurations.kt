/*
 * Last page of the setting wizard, where the operator ends the wizard or jumps straight to another
 * screen. Once the view exists, the presenter builds the back office link message, and the page
 * shows it as clickable text through setLinkWithMessage. The finish button and each shortcut image
 * first ask the parent wizard dialog to finish. The shortcut images then use the host activity's
 * navigator to open partners, products or the cash register. The close button asks the parent
 * dialog to show its close confirmation.
 */
package com.torratix.ecr.settingwizard.settingwizardOtherConfiguration

import android.os.Bundle
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import com.torratix.ecr.R
import com.torratix.ecr.fragments.BaseFragment
import com.torratix.ecr.hostActivity
import com.torratix.ecr.screenSettings.screenSettingsCompany.SettingsCompanyTabFragment
import com.torratix.ecr.screenWarehouse.warehouseTabs.products.WarehouseProductsTabFragment
import com.torratix.ecr.settingwizard.settingWizardDialog.SettingWizardDialogFragment
import com.google.android.material.button.MaterialButton
import com.google.android.material.textview.MaterialTextView

open class SettingWizardOtherConfigurations : BaseFragment(), SettingWizardOtherConfigurationView {

    /**
     * Set either through setPresenter or, if still unset, by onCreateView.
     */
    private lateinit var presenter: SettingWizardOtherConfigurationPresenter

    companion object {
        const val TAG = "SettingWizardOtherConfigurations"
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Only creates a presenter when none was supplied, so one given through setPresenter
        // before the view is built is kept.
        if (!::presenter.isInitialized) presenter = createPresenter()
        return inflater.inflate(
            R.layout.fragment_setting_wizard_other_configurations,
            container,
            false
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs after the layout is inflated, because the presenter calls back into
        // setLinkWithMessage, which needs requireView().
        presenter.setLinkWithMessage()
        requireView().findViewById<MaterialButton>(R.id.finishWizardButton)?.setOnClickListener {
            finishWizard()
        }
        requireView().findViewById<AppCompatImageView>(R.id.partnerImage)?.setOnClickListener {
            // The wizard is finished first, and only then does the navigator open the partners
            // screen.
            finishWizard()
            hostActivity().navigator.navigateTo(SettingsCompanyTabFragment.SCREEN_PARTNERS)
        }
        requireView().findViewById<AppCompatImageView>(R.id.productsImage)?.setOnClickListener {
            finishWizard()
            hostActivity().navigator.navigateTo(WarehouseProductsTabFragment.SCREEN_PRODUCTS)
        }
        requireView().findViewById<AppCompatImageView>(R.id.cashRegisterImage)?.setOnClickListener {
            finishWizard()
            hostActivity().navigator.openCashRegister()
        }
        requireView().findViewById<MaterialButton>(R.id.closeWizard)?.setOnClickListener {
            (parentFragment as? SettingWizardDialogFragment)?.showCloseWizardDialog()
        }
    }

    override fun setLinkWithMessage(message: Spanned?) {
        // LinkMovementMethod makes the link spans in the parsed HTML respond to taps instead of
        // rendering as plain styled text.
        requireView().findViewById<MaterialTextView>(R.id.finishWizardMessageLabel).movementMethod =
            LinkMovementMethod.getInstance()
        requireView().findViewById<MaterialTextView>(R.id.finishWizardMessageLabel).text = message
    }

    /**
     * Does nothing if this page is not hosted inside SettingWizardDialogFragment.
     */
    private fun finishWizard() {
        (parentFragment as? SettingWizardDialogFragment)?.finishWizard()
    }

    override fun getStringFromResource(stringId: Int, args: Any?): String {
        // The single args value becomes one format argument, so a null is passed as one null
        // element rather than as no arguments.
        return getString(stringId, args)
    }

    override fun setPresenter(presenter: SettingWizardOtherConfigurationPresenter) {
        this.presenter = presenter
    }

    override fun createPresenter(): SettingWizardOtherConfigurationPresenter {
        // The presenter receives this fragment in its constructor, so no separate setView call is
        // needed.
        return SettingWizardOtherConfigurationPresenterImpl(this)
    }
}
