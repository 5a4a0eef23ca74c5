/*
 * Supplies the five onboarding pages to a ViewPager in fixed order: company name, company address,
 * establishment name, establishment address, device name. It also tracks the fragment being shown
 * and exposes it through currentFragment.
 */
package com.torratix.ecr.wizardOnboarding

import android.content.Context
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import com.torratix.ecr.R

open class WizardAdapter(fm: FragmentManager, val context: Context) : FragmentStatePagerAdapter(fm) {

    var currentFragment: Fragment? = null

    /**
     * Builds a new fragment on every call. FragmentStatePagerAdapter also calls this for
     * neighbouring pages, so currentFragment can briefly point at an off-screen page until
     * setPrimaryItem runs. Positions outside 0 to 4 fall back to CompanyNameFragment.
     */
    override fun getItem(position: Int): Fragment {
        currentFragment = when(position) {
            COMPANY_NAME_FRAGMENT -> CompanyNameFragment()
            COMPANY_ADDRESS_FRAGMENT -> CompanyAddressFragment()
            ESTABLISHMENT_NAME_FRAGMENT -> EstablishmentNameFragment()
            ESTABLISHMENT_ADDRESS_FRAGMENT -> EstablishmentAddressFragment()
            DEVICE_NAME_FRAGMENT -> DeviceNameFragment()
            else -> CompanyNameFragment()
        }
        return currentFragment as Fragment
    }

    /**
     * Each name page and its address page share one title, so positions 0 and 1 show the same
     * text, as do 2 and 3.
     */
    override fun getPageTitle(position: Int): CharSequence {
        return when(position) {
            COMPANY_NAME_FRAGMENT -> context.getString(R.string.settings_text_company)
            COMPANY_ADDRESS_FRAGMENT -> context.getString(R.string.settings_text_company)
            ESTABLISHMENT_NAME_FRAGMENT -> context.getString(R.string.settings_text_establishment)
            ESTABLISHMENT_ADDRESS_FRAGMENT -> context.getString(R.string.settings_text_establishment)
            DEVICE_NAME_FRAGMENT -> context.getString(R.string.settings_text_device_name)
            else -> context.getString(R.string.error_field_empty)
        }
    }

    /**
     * The pager passes the visible page's object here, which resets currentFragment to the page
     * actually shown.
     */
    override fun setPrimaryItem(container: ViewGroup, position: Int, obj: Any) {
        if (currentFragment != obj) {
            currentFragment = obj as Fragment
        }
        super.setPrimaryItem(container, position, obj)
    }

    override fun getCount(): Int {
        return NUMBER_OF_FRAGMENTS
    }

    companion object {
        /**
         * Must equal the number of position constants below, which run from 0 to 4.
         */
        const val NUMBER_OF_FRAGMENTS = 5

        const val COMPANY_NAME_FRAGMENT = 0
        const val COMPANY_ADDRESS_FRAGMENT = 1
        const val ESTABLISHMENT_NAME_FRAGMENT = 2
        const val ESTABLISHMENT_ADDRESS_FRAGMENT = 3
        const val DEVICE_NAME_FRAGMENT = 4
    }
}
