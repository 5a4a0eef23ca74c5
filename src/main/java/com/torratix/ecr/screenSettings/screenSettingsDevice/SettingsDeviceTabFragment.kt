/*
 * Builds a tabbed device-settings screen whose tabs depend on the current user's role and
 * permissions. The fragment creates its presenter in onCreate. In onViewCreated the presenter
 * calls back setupVisibleTabs, which gathers TabScreen entries into one list and binds it to the
 * inner ViewPager2 and TabLayout. navigateTo takes a route path: it selects the tab matching the
 * first segment and hands the remaining segments to that tab's fragment when the fragment is
 * Navigable.
 */
package com.torratix.ecr.screenSettings.screenSettingsDevice

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.viewpager2.widget.ViewPager2
import com.torratix.ecr.R
import com.torratix.ecr.Navigable
import com.torratix.ecr.fragments.BaseViewStubFragment
import com.torratix.ecr.screenSettings.backup.BackupFragment
import com.torratix.ecr.screenSettings.printers.PrintersFragment
import com.torratix.ecr.views.tabScreen.TabScreen
import com.torratix.ecr.views.tabScreen.TabScreenAdapter
import com.google.android.material.tabs.TabLayoutMediator
import java.util.ArrayList

open class SettingsDeviceTabFragment : BaseViewStubFragment(), Navigable, SettingsDeviceTabView {

    private lateinit var presenter: SettingsDeviceTabPresenter

    override fun onCreate(savedInstanceState: Bundle?) {
        // A presenter already supplied through setPresenter is kept rather than replaced. It has
        // to exist by onViewCreated, which calls it.
        if (!this::presenter.isInitialized) {
            createPresenter()
        }
        super.onCreate(savedInstanceState)
    }

    override fun getViewStubLayoutResource(): Int {
        return R.layout.container_inner_tabbed_screen
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        presenter.onViewCreated()
        super.onViewCreated(view, savedInstanceState)
    }

    override fun setupVisibleTabs() {
        val arrayListOfScreens = ArrayList<TabScreen>()
        // Without a context, getString cannot resolve titles, so no tabs are added and no adapter
        // is set.
        if (context != null) {
            addBackupFragment(arrayListOfScreens)
            addPrintersFragment(arrayListOfScreens)
            // The call order sets the tab order. For example, an admin with READ_PRINTERS gets
            // Backup at index 0 and Printers at index 1.
            addDownloadFragment(arrayListOfScreens)
            setTabScreenAdapter(arrayListOfScreens)
        }
    }

    override fun addBackupFragment(arrayListOfScreens: ArrayList<TabScreen>) {
        // Only the exact role string "admin" qualifies. With no current user, the safe call yields
        // null and the tab is skipped.
        if (ecrModel.userService.currentUser?.role == "admin") {
            val backupFragment = BackupFragment()
            // The backup fragment gets its presenter before it is handed to the adapter.
            backupFragment.setPresenter(backupFragment.createPresenter())
            val fragment = backupFragment
            val string = getString(R.string.settings_tab_backup)
            arrayListOfScreens.add(TabScreen(fragment, string))
        }
    }

    override fun addPrintersFragment(arrayListOfScreens: ArrayList<TabScreen>) {
        if (ecrModel.userService.currentUserHasPermission("READ_PRINTERS")) {
            val printersFragment: Fragment = PrintersFragment()
            val string = getString(R.string.settings_tab_printers)
            arrayListOfScreens.add(TabScreen(printersFragment, string))
        }
    }

    override fun setTabScreenAdapter(arrayListOfScreens: ArrayList<TabScreen>) {
        // The adapter and the mediator below read the same list, so page positions and tab titles
        // line up.
        requireView().findViewById<ViewPager2>(R.id.innerPager).adapter = TabScreenAdapter(this, arrayListOfScreens)
        requireView().findViewById<ViewPager2>(R.id.innerPager)?.offscreenPageLimit = ViewPager2.OFFSCREEN_PAGE_LIMIT_DEFAULT
        setTabChangeBehavior()
        TabLayoutMediator(
            requireView().findViewById(R.id.innerTabLayout),
            requireView().findViewById(R.id.innerPager)) { tab, position -> tab.text = arrayListOfScreens[position].title
        }.attach()
    }

    // Animates page changes only between neighbouring tabs; larger jumps switch instantly.
    private fun setTabChangeBehavior() {
        requireView().findViewById<ViewPager2>(R.id.innerPager).registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            // Index of the most recently selected page.
            private var currentPosition = 0
            // Signed distance from the previously selected page to the newly selected one.
            private var calculatePosition = 0

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                super.onPageScrolled(position, positionOffset, positionOffsetPixels)
                // a user drag is left alone so the gesture can change the page
                if (requireView().findViewById<ViewPager2>(R.id.innerPager).scrollState == ViewPager2.SCROLL_STATE_DRAGGING) return
                // Going from tab 0 to tab 2 gives 0 - 2 = -2, so the pager jumps without
                // animation. Going from 1 to 2 gives -1, so the change is animated.
                when (calculatePosition) {
                    -1, 0, 1 -> requireView().findViewById<ViewPager2>(R.id.innerPager)?.setCurrentItem(currentPosition, true)
                    else -> requireView().findViewById<ViewPager2>(R.id.innerPager)?.setCurrentItem(currentPosition, false)
                }
            }

            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                // This is computed before currentPosition is overwritten, so it still sees the old
                // page.
                calculatePosition = currentPosition - position
                currentPosition = position
            }
        })
    }

    override fun setPresenter(presenter: SettingsDeviceTabPresenter) {
        this.presenter = presenter
    }

    /**
     * The new presenter is also stored in the field, so the isInitialized check in onCreate sees
     * it.
     */
    override fun createPresenter(): SettingsDeviceTabPresenter {
        presenter = SettingsDeviceTabPresenterImpl(this)
        return presenter
    }

    companion object {
        /**
         * Resource id of an array resource used as the route for the printers screen.
         */
        val SCREEN_PRINTERS = R.array.route_printers
    }

    override fun navigateTo(path: List<String>, args: Bundle?, animated: Boolean) {
        // An empty path makes first() throw NoSuchElementException.
        val segment = path.first()
        val remaining = path.drop(1)
        whenVisible {
            // Navigation stops here if the pager has no TabScreenAdapter or no tab matches the
            // segment.
            val adapter = requireView().findViewById<ViewPager2>(R.id.innerPager).adapter as? TabScreenAdapter ?: return@whenVisible
            val (index, tab) = adapter.findTab(segment) ?: return@whenVisible
            requireView().findViewById<ViewPager2>(R.id.innerPager).setCurrentItem(index, animated)
            // Deeper segments are passed on only when the selected tab's fragment can itself
            // navigate.
            if (remaining.isNotEmpty() && tab.fragment is Navigable) {
                (tab.fragment as Navigable).navigateTo(remaining, args, animated)
            }
        }
    }

    /**
     * Adds no screen, so only the backup and printers tabs can appear.
     */
    override fun addDownloadFragment(arrayListOfScreens: ArrayList<TabScreen>) {
    }
}
