/*
 * Supplies the wizard's pages by position: six known positions get a Cro page fragment, and every
 * other position falls back to the base adapter's getItem.
 */
package com.torratix.ecr.cro.settingwizard

import android.content.Context
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.torratix.ecr.cro.settingwizard.settingWizardDialog.settingwizardOtherConfiguration.SettingWizardOtherConfigurationsCro
import com.torratix.ecr.cro.settingwizard.settingWizardFiscalization.SettingWizardFiscalizationCro
import com.torratix.ecr.cro.settingwizard.settingWizardUsers.SettingWizardUsersCro
import com.torratix.ecr.settingwizard.SettingWizardAdapter
import com.torratix.ecr.settingwizard.SettingWizardAdapter.SettingWizardFragment.*

class SettingWizardAdapterCro(fragmentManager: FragmentManager, context: Context) :
    SettingWizardAdapter(fragmentManager, context) {

    override fun getItem(position: Int): Fragment {
        val fragment = when (position) {
            PAYMENT_FRAGMENT.position -> {
                SettingWizardPaymentFragmentCro()
            }
            BUSINESS_TYPE_FRAGMENT.position -> {
                SettingWizardBusinessTypeFragmentCro()
            }
            USERS.position -> {
                SettingWizardUsersCro()
            }
            FISCALIZATION.position -> {
                SettingWizardFiscalizationCro()
            }
            VAT_GROUPS.position -> {
                SettingWizardVatGroupsCro()
            }
            OTHER_CONFIGURATION.position -> {
                SettingWizardOtherConfigurationsCro()
            }
            else -> {
                super.getItem(position)
            }
        }
        // Set on both branches, including the fallback, so currentFragment holds whatever this
        // call created last. A pager can ask for neighbouring pages too, so this is not
        // necessarily the page on screen.
        currentFragment = fragment
        return fragment
    }
}
