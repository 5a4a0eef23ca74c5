/*
 * Shows three test screens as tabs in a ViewPager2 linked to a TabLayout, and lets a navigation
 * path pick one of them. Once the view exists, the presenter calls back setupVisibleTabs, which
 * fills a list in a fixed order and passes it to setTabScreenAdapter. A page-change callback moves
 * the pager back to the last selected page after non-drag scrolls. navigateTo selects a tab by the
 * path's first element and forwards the rest of the path.
 */
package com.torratix.ecr.screenSettings.screenSettingsTest

import android.os.Bundle
import android.view.View
import androidx.viewpager2.widget.ViewPager2
import com.torratix.ecr.Navigable
import com.torratix.ecr.R
import com.torratix.ecr.fragments.BaseViewStubFragment
import com.torratix.ecr.screenSettings.test.TestFiscalizationDataFragment
import com.torratix.ecr.screenSettings.test.TestFragment
import com.torratix.ecr.screenSettings.trxDatabase.TrxDatabaseFragment
import com.torratix.ecr.views.tabScreen.TabScreen
import com.torratix.ecr.views.tabScreen.TabScreenAdapter
import com.google.android.material.tabs.TabLayoutMediator

class TestTabFragment: BaseViewStubFragment(), Navigable, TestTabView {
    private lateinit var presenter: TestTabPresenter

    override fun onCreate(savedInstanceState: Bundle?) {
        // A presenter set through setPresenter before onCreate is kept, and a new one is made only
        // when none exists.
        if (!::presenter.isInitialized) {
            createPresenter()
        }
        super.onCreate(savedInstanceState)
    }

    override fun getViewStubLayoutResource() = R.layout.container_inner_tabbed_screen

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        presenter.onViewCreated()
        super.onViewCreated(view, savedInstanceState)
    }

    override fun setupVisibleTabs() {
        val arrayListOfShownScreens = arrayListOf<TabScreen>()

        // Without an attached context, no tabs or adapter are set up. The add order fixes the tab
        // indices: Generate is 0, TRX Database is 1 and Requests is 2.
        context?.let {
            addTestFragment(arrayListOfShownScreens)
            addTrxDbFragment(arrayListOfShownScreens)
            addFiscalizationDataFragment(arrayListOfShownScreens)
            setTabScreenAdapter(arrayListOfShownScreens)
        }
    }

    override fun addTestFragment(arrayListOfScreens: ArrayList<TabScreen>) {
        var screenTitle = "Generate"

        arrayListOfScreens.add(TabScreen(TestFragment(), screenTitle))
    }

    override fun addTrxDbFragment(arrayListOfScreens: ArrayList<TabScreen>) {
        var screenTitle = "TRX Database"

        arrayListOfScreens.add(TabScreen(TrxDatabaseFragment(), screenTitle))
    }

    override fun addFiscalizationDataFragment(arrayListOfScreens: ArrayList<TabScreen>) {
        var screenTitle = "Requests"

        arrayListOfScreens.add(TabScreen(TestFiscalizationDataFragment(), screenTitle))
    }

    override fun setTabScreenAdapter(arrayListOfScreens: ArrayList<TabScreen>) {
        requireView().findViewById<ViewPager2>(R.id.innerPager).adapter = TabScreenAdapter(this, arrayListOfScreens)
        requireView().findViewById<ViewPager2>(R.id.innerPager).offscreenPageLimit = ViewPager2.OFFSCREEN_PAGE_LIMIT_DEFAULT
        setTabChangeBehavior()

        // Tab titles are read from the same list by position, so the list must stay in the
        // adapter's order.
        TabLayoutMediator(
            requireView().findViewById(R.id.innerTabLayout),
            requireView().findViewById(R.id.innerPager)){ tab, position ->
            tab.text = arrayListOfScreens[position].title
        }.attach()
    }

    private fun setTabChangeBehavior() {
        requireView().findViewById<ViewPager2>(R.id.innerPager).registerOnPageChangeCallback(object: ViewPager2.OnPageChangeCallback(){
            // Last selected page, starting at 0 to match the pager's first page.
            private var currentPosition = 0
            // Signed distance of the last selection, computed as the previous page minus the new
            // one.
            private var calculatePosition = 0

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                super.onPageScrolled(position, positionOffset, positionOffsetPixels)
                // a user drag is left alone so the gesture can change the page
                if (requireView().findViewById<ViewPager2>(R.id.innerPager).scrollState == ViewPager2.SCROLL_STATE_DRAGGING) return
                // Animate only when moving to a neighbouring tab; longer jumps switch instantly
                when(calculatePosition){
                    -1, 0, 1 -> {
                        // Outside a drag this moves the pager to the last selected page,
                        // animating only when the last jump was one tab or less.
                        requireView().findViewById<ViewPager2>(R.id.innerPager).setCurrentItem(currentPosition, true)
                    }
                    else -> requireView().findViewById<ViewPager2>(R.id.innerPager).setCurrentItem(currentPosition, false)
                }
            }

            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                // Example: moving from tab 0 to tab 2 gives 0 - 2 = -2, so later settling is
                // instant; moving from 2 to 1 gives 1, so it animates.
                calculatePosition = currentPosition - position
                currentPosition = position
            }
        })
    }

    override fun setPresenter(presenter: TestTabPresenter) {
        this.presenter = presenter
    }

    /**
     * Stores the new presenter in the field as well as returning it.
     */
    override fun createPresenter(): TestTabPresenter {
        presenter = TestTabPresenterImpl(this)
        return presenter
    }

    override fun navigateTo(path: List<String>, args: Bundle?, animated: Boolean) {
        // The path must not be empty, since first() throws on an empty list.
        val identifier = path.first()
        val remainingPath = path.drop(1)
        whenVisible {
            // The safe cast leaves pagerAdapter null when no TabScreenAdapter is set, and then
            // nothing happens.
            val pagerAdapter = requireView().findViewById<ViewPager2>(R.id.innerPager).adapter as? TabScreenAdapter
            // An identifier with no matching tab is ignored; a match yields the tab's index and
            // its screen.
            pagerAdapter?.findTab(identifier)?.let { (index, tabScreen) ->
                requireView().findViewById<ViewPager2>(R.id.innerPager).setCurrentItem(index, animated)
                // Deeper path elements are forwarded only to tab fragments that are themselves
                // Navigable, and are otherwise dropped.
                if (remainingPath.isNotEmpty() && tabScreen.fragment is Navigable) {
                    tabScreen.fragment.navigateTo(remainingPath, args, animated)
                }
            }
        }
    }
}
