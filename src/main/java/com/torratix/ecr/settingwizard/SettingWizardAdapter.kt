/*
 * Supplies the wizard pages to the pager. getItem maps a position to a new fragment from the
 * SettingWizardFragment table, and getCount is the size of that table. currentFragment is set to
 * each page getItem creates and is then overwritten by setPrimaryItem with the page the pager
 * shows.
 */
package com.torratix.ecr.settingwizard

import android.annotation.SuppressLint
import android.content.Context
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

import com.torratix.ecr.settingwizard.settingWizardFiscalization.SettingWizardFiscalization
import com.torratix.ecr.settingwizard.settingWizardUsers.SettingWizardUsers
import com.torratix.ecr.settingwizard.settingwizardOtherConfiguration.SettingWizardOtherConfigurations

/**
 * With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT only the primary page reaches the resumed state;
 * preloaded neighbours stay started.
 */
open class SettingWizardAdapter(fragmentManager: FragmentManager, val context: Context) :
    FragmentStatePagerAdapter(
        fragmentManager,
        FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT
    ) {

    /**
     * Right after getItem this can name an off-screen neighbour the pager preloaded, until
     * setPrimaryItem replaces it with the visible page.
     */
    var currentFragment: Fragment? = null

    @SuppressLint("WrongConstant")
    override fun getItem(position: Int) = when (position) {
        // Positions outside 0 to 6 fall through to a new business-type page.
        SettingWizardFragment.BUSINESS_TYPE_FRAGMENT.position -> SettingWizardFragment.BUSINESS_TYPE_FRAGMENT.fragment
        SettingWizardFragment.PAYMENT_FRAGMENT.position -> SettingWizardFragment.PAYMENT_FRAGMENT.fragment
        SettingWizardFragment.VAT_GROUPS.position -> SettingWizardFragment.VAT_GROUPS.fragment
        SettingWizardFragment.USERS.position -> SettingWizardFragment.USERS.fragment
        SettingWizardFragment.FISCALIZATION.position -> SettingWizardFragment.FISCALIZATION.fragment
        SettingWizardFragment.PRINTERS.position -> SettingWizardFragment.PRINTERS.fragment
        SettingWizardFragment.OTHER_CONFIGURATION.position -> SettingWizardFragment.OTHER_CONFIGURATION.fragment
        else -> SettingWizardBusinessTypeFragment()
    }.also { currentFragment = it }


    /**
     * Each entry makes a new fragment each time its fragment is read, so no adapter shares a page
     * with another.
     */
    enum class SettingWizardFragment(private val newFragment: () -> Fragment, val position: Int) {

        BUSINESS_TYPE_FRAGMENT(::SettingWizardBusinessTypeFragment, 0),
        PAYMENT_FRAGMENT(::SettingWizardPaymentFragment, 1),
        VAT_GROUPS(::SettingWizardVatGroups, 2),
        USERS(::SettingWizardUsers, 3),
        FISCALIZATION(::SettingWizardFiscalization, 4),
        PRINTERS(::SettingWizardPrinters, 5),
        OTHER_CONFIGURATION(::SettingWizardOtherConfigurations, 6);

        val fragment: Fragment get() = newFragment()
    }

    /**
     * Seven entries give positions 0 to 6; a new entry needs both a unique position value and a
     * matching getItem branch.
     */
    override fun getCount() = SettingWizardFragment.values().size

    override fun setPrimaryItem(container: ViewGroup, position: Int, `object`: Any) {
        // The cast assumes every page object came from getItem, which only returns fragments.
        if (currentFragment != `object`) {
            currentFragment = `object` as Fragment
        }
        super.setPrimaryItem(container, position, `object`)
    }
}
