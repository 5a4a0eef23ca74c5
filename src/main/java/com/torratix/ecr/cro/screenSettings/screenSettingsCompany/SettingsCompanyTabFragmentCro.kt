/*
 * Builds the company settings tabs for this variant by overriding the base fragment's add hooks,
 * each of which appends a TabScreen to the list the caller passes in. For establishment, partners,
 * users and the first fiscalization tab, the fragment is created once when the current user has
 * the required permission, cached in a field, and then appended with a title and identifier.
 * Fiscalization 2 instead recomputes its visibility on every call. The companion object holds tab
 * identifiers, route array resource ids and a shared list of extra settings tabs.
 */
package com.torratix.ecr.cro.screenSettings.screenSettingsCompany

import com.torratix.ecr.R
import com.torratix.ecr.cro.screenSettings.companyEstablishment.CompanyEstablishmentFragmentCro
import com.torratix.ecr.cro.screenSettings.fiscalization.FiscalizationFragmentCro
import com.torratix.ecr.cro.screenSettings.fiscalization2.Fiscalization2FragmentCro
import com.torratix.ecr.cro.screenSettings.partners.PartnersFragmentCro
import com.torratix.ecr.cro.screenSettings.userList.UserListFragmentCro
import com.torratix.ecr.screenSettings.screenSettingsCompany.SettingsCompanyTabFragment
import com.torratix.ecr.views.tabScreen.TabScreen
import com.torratix.ecrmodel.user.AppPermission
import java.util.Calendar

class SettingsCompanyTabFragmentCro : SettingsCompanyTabFragment() {

    /**
     * Cached fragments: each is created at most once per instance and reused by every later add
     * call.
     */
    private var companyEstablishmentFragment: CompanyEstablishmentFragmentCro? = null
    private var partnersFragment: PartnersFragmentCro? = null
    private var userListFragmentCro: UserListFragmentCro? = null
    private var fiscalizationFragmentCro: FiscalizationFragmentCro? = null
    private var fiscalization2FragmentCro: Fiscalization2FragmentCro? = null

    override fun addCompanyEstablishmentFragment(arrayListOfScreens: ArrayList<TabScreen>) {
        // Permission is checked only while the field is null, so once the fragment exists the tab
        // is appended on later calls without checking again.
        if (companyEstablishmentFragment == null &&
            ecrModel.userService.currentUserHasPermission("READ_ESTABLISHMENT")) {
            companyEstablishmentFragment = CompanyEstablishmentFragmentCro()
        }

        companyEstablishmentFragment?.let{
            arrayListOfScreens.add(
                TabScreen(companyEstablishmentFragment!!,
                    getString(R.string.settings_tab_company),
                    IDENTIFIER_ESTABLISHMENT)
            )
        }
    }

    override fun addPartnerFragment(arrayListOfScreens: ArrayList<TabScreen>) {
        // Either partner permission is enough: a user with DELETE_PARTNER but not
        // CREATE_EDIT_PARTNER still gets the tab.
        if (partnersFragment == null &&
            (ecrModel.userService.currentUserHasPermission(AppPermission.CREATE_EDIT_PARTNER) ||
            ecrModel.userService.currentUserHasPermission(AppPermission.DELETE_PARTNER))) {

            partnersFragment = PartnersFragmentCro()
        }

        partnersFragment?.let{
            arrayListOfScreens.add(
                TabScreen(it,
                    getString(R.string.settings_partners),
                    IDENTIFIER_PARTNERS)
            )
        }
    }

    override fun addUserListFragment(arrayListOfScreens: ArrayList<TabScreen>) {
        if (userListFragmentCro == null &&
            ecrModel.userService.currentUserHasPermission("READ_USER")) {
            userListFragmentCro = UserListFragmentCro()
        }

        userListFragmentCro?.let{
            arrayListOfScreens.add(
                TabScreen(it,
                    getString(R.string.settings_tab_users),
                    IDENTIFIER_USERS)
            )
        }
    }

    override fun addFiscalizationFragment(arrayListOfScreens: ArrayList<TabScreen>) {
        if (fiscalizationFragmentCro == null &&
            ecrModel.userService.currentUserHasPermission("READ_FISCALIZATION")) {
            fiscalizationFragmentCro = FiscalizationFragmentCro()
        }

        fiscalizationFragmentCro?.let{
            arrayListOfScreens.add(
                TabScreen(it,
                    getString(R.string.fiscalization_label),
                    IDENTIFIER_FISCALIZATION)
            )
        }
    }

    // Shown from FISCALIZATION_2_YEAR on, or earlier when enabled in config; VAT payers only
    override fun addFiscalization2Fragment(arrayListOfScreens: ArrayList<TabScreen>) {

        val isFiscalization2Enabled =
            ecrModel.configService.config.fiscalization.fiscalization2Enabled

        val isCompanyVatPayer = ecrModel.configService.config.company.isVatPayer

        // The year comes from the device clock, and `== true` makes a null flag count as false.
        // For example, in 2025 with the flag null the tab is hidden, while in 2026 it shows for a
        // VAT payer holding READ_FISCALIZATION.
        val show = (
                (Calendar.getInstance().get(Calendar.YEAR) >= FISCALIZATION_2_YEAR || isFiscalization2Enabled == true)
                        && (isCompanyVatPayer == true)
                        && ecrModel.userService.currentUserHasPermission("READ_FISCALIZATION"))

        if (show && fiscalization2FragmentCro == null) {
            fiscalization2FragmentCro = Fiscalization2FragmentCro()
        }

        // Unlike the other tabs, `show` also gates appending, so a cached fragment is left out
        // once the conditions stop holding.
        if (show && fiscalization2FragmentCro != null) {
            // This tab uses IDENTIFIER_FISCALIZATION, the same identifier as the first
            // fiscalization tab.
            arrayListOfScreens.add(
                TabScreen(
                    fiscalization2FragmentCro!!,
                    getString(R.string.fiscalization2_0_label),
                    IDENTIFIER_FISCALIZATION
                )
            )
        }
    }

    companion object {
        const val IDENTIFIER_ESTABLISHMENT = "establishment"
        const val IDENTIFIER_USERS = "users"
        const val IDENTIFIER_FISCALIZATION = "fiscalization"
        const val IDENTIFIER_PARTNERS = "partners"
        /**
         * Compared against the current calendar year to switch the Fiscalization 2 tab on without
         * the config flag.
         */
        const val FISCALIZATION_2_YEAR = 2026

        /**
         * Resource ids of string arrays that describe the route to each settings screen.
         */
        val SCREEN_FISCALIZATION: Int = R.array.route_fiscalization
        val SCREEN_USERS: Int = R.array.route_users
        val SCREEN_ESTABLISHMENT: Int = R.array.route_company
        val SCREEN_PARTNERS: Int = R.array.route_partners

        /**
         * Lives in the companion, so entries are shared by all instances. Each pairs a tab with an
         * optional permission name, and null is accepted.
         */
        private val localCompanySettings: MutableList<Pair<TabScreen, String?>> = mutableListOf()

        fun addLocalCompanySetting(
            tabScreen: TabScreen,
            permission: String?
        ) {
            localCompanySettings.add(tabScreen to permission)
        }
    }
}
