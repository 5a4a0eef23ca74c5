/*
 * Keeps one NavHostFragment per Section, each holding that section's navigation graph and all
 * living in the same container, so the app can switch between whole sections. Hosts are found by a
 * tag built from the section name: obtainNavHostFragment returns the existing host or adds a new
 * detached one. Switching attaches the target host as the primary navigation fragment and detaches
 * every other host. currentSection records the active section and onSectionChangeListener is told
 * after each switch. The route methods read a string array whose first entry names the section and
 * pass the rest to a Navigable child fragment.
 */
package com.torratix.ecr

import android.content.Context
import android.os.Bundle
import androidx.fragment.app.FragmentManager
import androidx.navigation.findNavController
import androidx.navigation.fragment.NavHostFragment
import com.torratix.ecr.screenCashRegister.cashRegister.CashRegisterFragment
import com.torratix.ecr.screenCashRegister.cashRegister.CashRegisterFragmentDirections
import java.io.Serializable

class Navigator(
    private val context: Context,
    private val fragmentManager: FragmentManager
) {
    /**
     * Constant names are used to build host tags, and navigateTo finds a constant by uppercasing a
     * route entry, so "cash_register" gives CASH_REGISTER.
     */
    enum class Section : Serializable {
        AUTH, HOME, CASH_REGISTER, STATISTICS, WAREHOUSE, SETTINGS, USERS
    }

    companion object {
        const val TAG = "Navigator"
    }

    /**
     * Null until the first open; only this class changes it.
     */
    var currentSection: Section? = null
        private set
    /**
     * No-op by default; open and openCashRegister call it last, with the section just opened.
     */
    var onSectionChangeListener: (Section) -> Unit = {}

    /**
     * Every loop over this map visits all seven sections, so each switch detaches every host
     * except the target.
     */
    private val graphs = mapOf(
        Section.AUTH to R.navigation.main_auth,
        Section.HOME to R.navigation.main_home,
        Section.CASH_REGISTER to R.navigation.main_cash_register,
        Section.STATISTICS to R.navigation.main_statistics,
        Section.WAREHOUSE to R.navigation.main_warehouse,
        Section.SETTINGS to R.navigation.main_settings,
        Section.USERS to R.navigation.main_users,
    )

    /**
     * Creates every host up front, added but detached, so later tag lookups find them; hosts that
     * already exist under their tags are reused.
     */
    init {
        graphs.forEach {
            obtainNavHostFragment(
                fragmentManager,
                generateTagForSection(it.key),
                it.value,
                R.id.navHostFragment
            )
        }
    }

    /**
     * Only does the extra step if the primary navigation fragment is a NavHostFragment: it steps
     * up one destination, then navigates to the action id.
     */
    fun open(section: Section, action: Int) {
        open(section)
        val navHostFragment = fragmentManager.primaryNavigationFragment as? NavHostFragment
        if (navHostFragment != null) {
            navHostFragment.navController.navigateUp()
            navHostFragment.navController.navigate(action)
        }
    }

    /**
     * Returns this so calls can be chained; the removed host is created again, empty, the next
     * time obtainNavHostFragment is called for its tag.
     */
    fun removeSection(section: Section): Navigator = apply {
        removeSectionFromHistory(section)
    }
  
    fun open(section: Section) {
        // Both flags are read before currentSection changes: wasAuthOrNone is true on the very
        // first open and when coming from AUTH.
        val wasAuth = currentSection == Section.AUTH
        val wasNone = currentSection == null
        val wasAuthOrNone = wasAuth || wasNone
        val isAuth = section == Section.AUTH
        // On a switch to AUTH from any other section, every host is removed, and the loop below
        // re-creates them with their graphs at the start destination.
        if (isAuth && !wasAuthOrNone) {
            // if user logged out,
            // remove all previous sections
            removeAllSectionsFromHistory()
        }

        graphs.forEach {
            val fragmentTag = generateTagForSection(it.key)

            val navHostFragment = obtainNavHostFragment(
                fragmentManager,
                fragmentTag,
                it.value,
                R.id.navHostFragment
            )
            // tryToAttachFragment compares against the previous currentSection, so this must run
            // before currentSection is set below.
            if (it.key == section) {
                tryToAttachFragment(section, navHostFragment, fragmentTag)
            } else {
                detachFragment(navHostFragment)
            }
        }

        // Leaving AUTH, or a first open of a non-AUTH section, drops the auth host, so a later
        // AUTH open starts from a fresh one.
        if (wasAuthOrNone && !isAuth) {
            removeSectionFromHistory(Section.AUTH)
        }

        currentSection = section
        onSectionChangeListener.invoke(section)
       
    }

    // opens the cash register section, recreating it when it is already active
    fun openCashRegister() {
        val section = Section.CASH_REGISTER

        // If cash register is already active, its host is removed first so the loop gets a fresh
        // host and attaches it directly, without the same-section branch of tryToAttachFragment.
        val wasCashRegister = (currentSection == Section.CASH_REGISTER)
        if (wasCashRegister) {
            removeSectionFromHistory(Section.CASH_REGISTER)
        }


        graphs.forEach {
            val fragmentTag = generateTagForSection(it.key)

            val navHostFragment = obtainNavHostFragment(
                fragmentManager,
                fragmentTag,
                it.value,
                R.id.navHostFragment
            )
            if (it.key == section) {
                if (wasCashRegister) {
                    currentSection = section
                    attachFragment(navHostFragment)
                    
                } else {
                    tryToAttachFragment(section, navHostFragment, fragmentTag)
                    
                }
                // Pops the top entry of this manager's back stack, if there is one; popBackStack
                // is queued and does not run at once.
                fragmentManager.popBackStack()
            } else {
                detachFragment(navHostFragment)
            }
        }

        currentSection = section
        onSectionChangeListener.invoke(section)
    }
  
    /**
     * Example: a route array of "warehouse" then "x" opens WAREHOUSE and passes a list holding "x"
     * to its Navigable fragment. An empty array makes first() throw; an unknown name makes valueOf
     * throw.
     */
    fun navigateTo(routeResourceID: Int, args: Bundle? = null, animated: Boolean = false) {
        val route = context.resources.getStringArray(routeResourceID).toList()
        val section = Section.valueOf(route.first().uppercase())
        open(section)
        val sec = currentSection ?: return
        val graphId = graphs[sec] ?: return
        val tag = generateTagForSection(sec)
        val navHostFragment = obtainNavHostFragment(fragmentManager, tag, graphId, R.id.navHostFragment)
        // The route tail is silently dropped when the host has no child fragment that implements
        // Navigable.
        val fragment = navHostFragment.childFragmentManager.fragments.firstOrNull { it is Navigable } ?: return
        (fragment as Navigable).navigateTo(route.drop(1), args, animated)
    }

    /**
     * Same lookup as navigateTo, with no args and no animation. If the Navigable fragment is a
     * CashRegisterFragment, it steps up one destination, navigates to the parked-receipts action,
     * opens SETTINGS, and then runs navigateTo with the same route.
     */
    fun navigateToCashRegister(routeResourceID: Int) {
        val route = context.resources.getStringArray(routeResourceID).toList()
        val section = Section.valueOf(route.first().uppercase())
        open(section)
        val sec = currentSection ?: return
        val graphId = graphs[sec] ?: return
        val tag = generateTagForSection(sec)
        val navHostFragment = obtainNavHostFragment(fragmentManager, tag, graphId, R.id.navHostFragment)
        val fragment = navHostFragment.childFragmentManager.fragments.firstOrNull { it is Navigable } ?: return
        (fragment as Navigable).navigateTo(route.drop(1), null, false)
        if (fragment is CashRegisterFragment) {
            val view = fragment.view ?: return
            val navController = view.findNavController() ?: return
            navController.navigateUp()
            val action = CashRegisterFragmentDirections.calculatorToParkedReceipts()
            navController.navigate(action)
            
            open(Section.SETTINGS)
         navigateTo(routeResourceID)
         
        }
 }

    /**
     * Uses the route from CashRegisterFragment.SCREEN_CASH_REGISTER; if the Navigable child found
     * is not a CashRegisterFragment, it also steps up one destination in that child's nav
     * controller.
     */
    fun goToCashRegister() {
        val routeResourceID = CashRegisterFragment.SCREEN_CASH_REGISTER
        val route = context.resources.getStringArray(routeResourceID).toList()
        val section = Section.valueOf(route.first().uppercase())
        open(section)
        val sec = currentSection ?: return
        val graphId = graphs[sec] ?: return
        val tag = generateTagForSection(sec)
        val navHostFragment = obtainNavHostFragment(fragmentManager, tag, graphId, R.id.navHostFragment)
        val fragment = navHostFragment.childFragmentManager.fragments.firstOrNull { it is Navigable } ?: return
        (fragment as Navigable).navigateTo(route.drop(1), null, false)
        if (fragment !is CashRegisterFragment) {
            val view = fragment.view ?: return
            val navController = view.findNavController() ?: return
            navController.navigateUp()
        }
    }

    /**
     * commitNow applies the detach at once, so the next step of the loop sees the updated fragment
     * state.
     */
    private fun detachFragment(navHostFragment: NavHostFragment) {
        fragmentManager.beginTransaction()
            .detach(navHostFragment)
            .commitNow()
    }

    /**
     * If the section is already current, nothing is attached; only STATISTICS is removed and
     * re-created fresh, and then the back stack is popped. When coming from AUTH, the host is
     * always attached. Otherwise the host is attached only if the current primary navigation
     * fragment has a different tag.
     */
    private fun tryToAttachFragment(
        section: Section,
        navHostFragment: NavHostFragment,
        tag: String
    ) {
        if (currentSection == section) {
            currentSection = section
            if (section == Section.STATISTICS) {
                removeSectionFromHistory(Section.STATISTICS)
                obtainNavHostFragment(
                    fragmentManager,
                    generateTagForSection(Section.STATISTICS),
                    R.navigation.main_statistics,
                    R.id.navHostFragment
                ).also { attachFragment(it) }
            }

            fragmentManager.popBackStack()
            
        } else if (currentSection == Section.AUTH) {
            currentSection = section
            attachFragment(navHostFragment)
            
        } else {
            val currentFragment = fragmentManager.primaryNavigationFragment

            if (currentFragment?.tag != tag) {
                currentSection = section
                attachFragment(navHostFragment)
               
            }
        }
    }

    /**
     * Making the host primary is what open(section, action) and tryToAttachFragment read back
     * through primaryNavigationFragment.
     */
    private fun attachFragment(navHostFragment: NavHostFragment) {
        val transaction = fragmentManager.beginTransaction()
        transaction.attach(navHostFragment).setPrimaryNavigationFragment(navHostFragment)
            .commitNow()
    }

    /**
     * Does nothing when no fragment has the section's tag.
     */
    private fun removeSectionFromHistory(section: Section) {
        val navHostFragment =
            fragmentManager.findFragmentByTag(generateTagForSection(section)) ?: return
        fragmentManager.beginTransaction().remove(navHostFragment).commitNow()
    }

    private fun removeAllSectionsFromHistory() {
        graphs.forEach {
            removeSectionFromHistory(it.key)
        }
    }

    fun isSectionActive(section: Section) = currentSection == section

   
    /**
     * Adding and detaching in one transaction registers the host under its tag without showing it.
     * The cast throws if some other fragment type holds the tag.
     */
    private fun obtainNavHostFragment(
        fragmentManager: FragmentManager,
        fragmentTag: String,
        navGraphId: Int,
        containerId: Int
    ): NavHostFragment {
        val existingFragment = fragmentManager.findFragmentByTag(fragmentTag) as NavHostFragment?
        if (existingFragment != null) return existingFragment

        val navHostFragment = NavHostFragment.create(navGraphId)
        fragmentManager.beginTransaction()
            .add(containerId, navHostFragment, fragmentTag)
            .detach(navHostFragment)
            .commitNow()
        return navHostFragment
    }

    /**
     * Enum toString gives the constant name, so CASH_REGISTER maps to "mainNavCASH_REGISTER".
     */
    private fun generateTagForSection(section: Section) = "mainNav$section"
}
