/*
 * Supplies the onboarding wizard's pages by mapping a page index to a newly built
 * BaseWizardFragment and to its tab title, with the page count taken from the companion constants.
 * The pager reads getCount, which is seven, then calls getItem and getPageTitle with positions 0
 * to 6. getItem also stores the page it built in currentFragment, so the base adapter can reach
 * the latest page.
 */
package com.torratix.ecr.cro.wizardOnBoarding

import android.content.Context

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

import com.torratix.ecr.R
import com.torratix.ecr.cro.wizardOnBoarding.licensesOnboarding.LicensesOnboardingFragmentCro
import com.torratix.ecr.cro.wizardOnBoarding.loginOnboarding.LoginOnboardingFragmentCro
import com.torratix.ecr.hr.wizardOnBoarding.EstablishmentNameFragmentCro
import com.torratix.ecr.wizardOnboarding.DeviceNameFragment
import com.torratix.ecr.wizardOnboarding.EstablishmentAddressFragment
import com.torratix.ecr.wizardOnboarding.WizardAdapter
import com.torratix.ecr.wizardOnboarding.wizardBase.BaseWizardFragment

class WizardAdapterCro(fm: FragmentManager, context: Context): WizardAdapter(fm, context) {

    /**
     * Builds a new fragment on every call instead of reusing one; for example, position 3 yields a
     * CompanyTypeFragmentCro. Positions outside 0..6 fall to the else branch.
     */
    override fun getItem(position: Int): Fragment {
        val frag: BaseWizardFragment = when (position) {
            LOGIN_FRAGMENT -> LoginOnboardingFragmentCro()
            LICENCES_FRAGMENT -> LicensesOnboardingFragmentCro()
            COMPANY_ADDRESS_FRAGMENT -> CompanyAddressFragmentCro()
            COMPANY_TYPE-> CompanyTypeFragmentCro()
            ESTABLISHMENT_ADDRESS_FRAGMENT -> EstablishmentAddressFragment()
            ESTABLISHMENT_NAME_FRAGMENT -> EstablishmentNameFragmentCro()
            DEVICE_NAME_FRAGMENT -> DeviceNameFragment()
            else -> CompanyAddressFragmentCro()
        }
        currentFragment = frag
        return frag
    }

    /**
     * Company type shares the company label and establishment name shares the establishment label,
     * so two pairs of tabs show the same title.
     */
    override fun getPageTitle(position: Int): CharSequence {
        return when (position) {
            LOGIN_FRAGMENT -> context.getString(R.string.login_label)
            COMPANY_ADDRESS_FRAGMENT -> context.getString(R.string.settings_text_company)
            ESTABLISHMENT_ADDRESS_FRAGMENT -> context.getString(R.string.settings_text_establishment)
            DEVICE_NAME_FRAGMENT -> context.getString(R.string.settings_text_device_name)
            COMPANY_TYPE -> context.getString(R.string.settings_text_company)
            ESTABLISHMENT_NAME_FRAGMENT -> context.getString(R.string.settings_text_establishment)
            LICENCES_FRAGMENT -> context.getString(R.string.marketplace_tab_licences)
            else -> context.getString(R.string.error_field_empty)
        }
    }

    override fun getCount(): Int {
        return NUMBER_OF_FRAGMENTS
    }

    /**
     * These indexes set the page order. getItem, getPageTitle and NUMBER_OF_FRAGMENTS must agree,
     * so adding a page means adding a new index and raising the count by one.
     */
    companion object {
        const val LOGIN_FRAGMENT = 0
        const val LICENCES_FRAGMENT = 1
        const val COMPANY_ADDRESS_FRAGMENT = 2
        const val COMPANY_TYPE = 3
        const val ESTABLISHMENT_ADDRESS_FRAGMENT = 4
        const val ESTABLISHMENT_NAME_FRAGMENT = 5
        const val DEVICE_NAME_FRAGMENT = 6

        const val NUMBER_OF_FRAGMENTS = 7
    }
}
