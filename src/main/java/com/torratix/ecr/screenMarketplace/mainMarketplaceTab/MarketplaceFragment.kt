/*
 * Shows the marketplace as a tabbed pager and routes navigation paths into it. On view creation
 * the presenter calls back setupVisibleTabs, which builds the TabScreen list and installs the
 * adapter and tab titles, then the drawer is locked. navigateTo picks a tab by the first path
 * segment and hands the rest to that tab's fragment.
 */
package com.torratix.ecr.screenMarketplace.mainMarketplaceTab

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.torratix.ecr.MainDrawer
import com.torratix.ecr.Navigable
import com.torratix.ecr.R
import com.torratix.ecr.fragments.BaseFragment
import com.torratix.ecr.hostActivity
import com.torratix.ecr.screenMarketplace.faAuth.FAAuthFragment
import com.torratix.ecr.views.tabScreen.TabScreen
import com.torratix.ecr.views.tabScreen.TabScreenAdapter
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import kotlinx.android.synthetic.main.container_tabbed_screen_market.*

open class MarketplaceFragment : BaseFragment(), MarketplaceFragmentView, Navigable {

    private lateinit var presenter: MarketplaceFragmentPresenter

    override fun setPresenter(presenter: MarketplaceFragmentPresenter) {
        this.presenter = presenter
    }

    override fun createPresenter(): MarketplaceFragmentPresenter {
        presenter = MarketplaceFragmentPresenterImpl(this)
        return presenter
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // createPresenter also stores the presenter, so this guard only keeps one set earlier
        // through setPresenter.
        if (!this::presenter.isInitialized) presenter = createPresenter()
        return inflater.inflate(R.layout.container_tabbed_screen_market, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The presenter builds the tabs here, which needs the pager from the inflated layout.
        presenter.onViewCreated()
        super.onViewCreated(view, savedInstanceState)
        hostActivity().mainDrawer.configure(MainDrawer.Behavior.LOCKED)
    }

    override fun navigateTo(path: List<String>, args: Bundle?, animated: Boolean) {
        // path must be non-empty, since first() throws otherwise; for example ["licences", "x"]
        // gives name "licences" and subPath ["x"].
        val name = path.first()
        val subPath = path.drop(1)
        whenVisible {
            ((pager.adapter as? TabScreenAdapter)?.findTab(name)?.let { index ->
                pager.setCurrentItem(index.first, animated)
                // findTab yields a pair of position and TabScreen; the rest of the path goes down
                // only to a Navigable fragment, and if no tab matches nothing changes.
                if (subPath.isNotEmpty() && (index.second.fragment is Navigable)) {
                    // those are subscreens of the tab, not tabscreens
                    (index.second.fragment as Navigable).navigateTo(path.drop(1), args, animated)
                }
            })
        }
    }


    // Builds the list of marketplace tabs and shows them
    override fun setupVisibleTabs() {

        val arrayListOfScreens = ArrayList<TabScreen>()

        addMarketplaceLicencesTabFragment(arrayListOfScreens)

        setTabScreenAdapter(arrayListOfScreens)
    }


    override fun addMarketplaceLicencesTabFragment(arrayListOfScreens: ArrayList<TabScreen>) {

        // The licences tab is backed by an FAAuthFragment, under the identifier navigateTo paths
        // use for it.
        val f: Fragment = FAAuthFragment()
        val name: String = getString(R.string.marketplace_tab_licences)
        arrayListOfScreens.add(TabScreen(f, name, IDENTIFIER_LICENCES))
    }

    override fun setTabScreenAdapter(arrayListOfScreens: ArrayList<TabScreen>) {
        // Keeps one page on each side of the current one alive off screen.
        pager.offscreenPageLimit = 1
        val adapter = TabScreenAdapter(this, arrayListOfScreens)
        pager.adapter = adapter
        // Attached after the adapter is set, as the mediator needs; each tab's text is the title
        // at the same list index.
        TabLayoutMediator(tab_layout, pager) { tab: TabLayout.Tab, position: Int -> tab.text = arrayListOfScreens[position].title }.attach()
    }

    // position indexes the list from setupVisibleTabs; with only the licences tab, 0 is the single
    // page.
    fun openScreen(position: Int){
        pager.setCurrentItem(position)
    }


    companion object {
        const val TAG = "MarketplaceFragment"

        const val IDENTIFIER_LICENCES = "licences"
    }
}
