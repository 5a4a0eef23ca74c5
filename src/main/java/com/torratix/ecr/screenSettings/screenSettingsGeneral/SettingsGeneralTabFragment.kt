/*
 * Hosts a tabbed settings screen: a ViewPager2 of tab pages paired with a TabLayout strip, plus an
 * arrow button that shows while the strip can still scroll right. Control runs from onCreate,
 * which creates the presenter, to onViewCreated, which tells the presenter; the presenter calls
 * back setupVisibleTabs. setupVisibleTabs fills the shared arrayListOfScreens through the add
 * hooks and hands it to setTabScreenAdapter, which wires the pager, the tab titles and the arrow
 * listeners. The tab list lives on the fragment rather than its view, so it is built once and
 * emptied in onDestroy. navigateTo selects a tab by identifier and forwards the rest of the path
 * to that tab.
 */
package com.torratix.ecr.screenSettings.screenSettingsGeneral

import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.torratix.ecr.Application
import com.torratix.ecr.Navigable
import com.torratix.ecr.R
import com.torratix.ecr.fragments.BaseViewStubFragment
import com.torratix.ecr.screenSettings.currencies.CurrenciesFragment
import com.torratix.ecr.views.tabScreen.TabScreen
import com.torratix.ecr.views.tabScreen.TabScreenAdapter
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator

open class SettingsGeneralTabFragment : BaseViewStubFragment(), Navigable, SettingsGeneralTabView {

    /**
     * The SCREEN values are array resource IDs; the IDENTIFIER strings identify tabs, as
     * IDENTIFIER_CURRENCIES is given to the currencies TabScreen.
     */
    companion object {
        val SCREEN_PAYMENT_METHODS =  R.array.route_payment_methods
        val SCREEN_VAT_GROUPS =  R.array.route_vat_groups
        val SCREEN_CURRENCIES =  R.array.route_currencies
        const val IDENTIFIER_PAYMENT_METHODS = "payment_methods"
        const val IDENTIFIER_VAT_GROUPS = "vat_groups"
        const val IDENTIFIER_CASH_REGISTERS = "cash_registers"
        const val IDENTIFIER_INVOICE_ADJUSTMENTS_SETTINGS = "invoice_adjustments"
        const val IDENTIFIER_OTHERS_SETTINGS = "other_settings"
        const val IDENTIFIER_CURRENCIES = "currencies"
    }

    /**
     * Set either by setPresenter before onCreate or by createPresenter inside onCreate;
     * onViewCreated reads it, so it must be set by then.
     */
    private lateinit var presenter: SettingsGeneralTabPresenter
    var tabScreenAdapter: TabScreenAdapter? = null
    var tabMediator: TabLayoutMediator? = null
    /**
     * Tabs in display order; it outlives view recreation, so setupVisibleTabs reuses it instead of
     * adding the same tabs again.
     */
    val arrayListOfScreens: ArrayList<TabScreen> = ArrayList()

    val tabListener = object : TabLayout.OnTabSelectedListener {
        override fun onTabReselected(tab: TabLayout.Tab?) = Unit
        override fun onTabUnselected(tab: TabLayout.Tab?) = Unit
        override fun onTabSelected(tab: TabLayout.Tab?) {
            // show the more tabs arrow only while the tab strip can still scroll right
            if (tab?.parent?.canScrollHorizontally(1) == true) {
                requireView().findViewById<AppCompatImageView>(R.id.hasMoreTabsButton)?.visibility = View.VISIBLE
            } else {
                requireView().findViewById<AppCompatImageView>(R.id.hasMoreTabsButton)?.visibility = View.GONE
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // A presenter already injected through setPresenter is kept; createPresenter runs only
        // when none was set, and before super.onCreate.
        if(!::presenter.isInitialized) {
            presenter = createPresenter()
        }

        super.onCreate(savedInstanceState)
    }

    override fun getViewStubLayoutResource(): Int = R.layout.container_inner_tabbed_screen
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The presenter answers by calling setupVisibleTabs, which relies on requireView, so this
        // call must come after the view exists.
        presenter.onViewCreated()
        super.onViewCreated(view, savedInstanceState)
    }

    override fun onDestroy() {
        // Both the adapter's tab list and the fragment's list are emptied, so any later
        // setupVisibleTabs starts from an empty list and rebuilds every tab.
        tabScreenAdapter?.tabScreens?.clear()
        tabScreenAdapter?.notifyDataSetChanged()
        arrayListOfScreens.clear()
        super.onDestroy()
    }

    override fun setPresenter(presenter: SettingsGeneralTabPresenter) {
        this.presenter = presenter
    }

    override fun createPresenter(): SettingsGeneralTabPresenter {
        // The new presenter is stored in the field as well as returned, so a caller that ignores
        // the result still leaves it set.
        return SettingsGeneralTabPresenterImpl(this).also { presenter = it }
    }

    override fun setupVisibleTabs() {
        // Without a context nothing happens: no tabs are added and no adapter is set.
        if (context != null) {
            // Tabs appear in call order, currencies first; the empty check stops a second view
            // creation from appending duplicates to the kept list.
            if (arrayListOfScreens.isEmpty()) {
                addCurrenciesFragment(arrayListOfScreens)
                addPaymentMethodFragment(arrayListOfScreens)
                addVatGroupFragment(arrayListOfScreens)
                addCashRegisterFragment(arrayListOfScreens)
                addFeesFragment(arrayListOfScreens)
                addInvoiceAdjustments(arrayListOfScreens)
                addOthersFragment(arrayListOfScreens)
            }
            // Runs even when the list is reused, binding the existing tabs to the freshly created
            // views.
            setTabScreenAdapter(arrayListOfScreens)
        }
    }

    override fun addCurrenciesFragment(arrayListOfScreens: ArrayList<TabScreen>) {

        (context?.applicationContext as? Application)?.let {
            // The tab is added only when useForeignCurrencies is on and the permission check for
            // READ_CURRENCIES passes; a null context or one that is not Application skips it too,
            // so the list can end up empty.
            if (it.useForeignCurrencies && ecrModel.userService.currentUserHasPermission("READ_CURRENCIES"))
                arrayListOfScreens.add(TabScreen(CurrenciesFragment(), getString(R.string.settings_tab_currencies),IDENTIFIER_CURRENCIES))
        }
    }

    override fun addPaymentMethodFragment(arrayListOfScreens: ArrayList<TabScreen>) {
    }

    override fun addVatGroupFragment(arrayListOfScreens: ArrayList<TabScreen>) {
    }

    override fun addCashRegisterFragment(arrayListOfScreens: ArrayList<TabScreen>) {
    }

    override fun addInvoiceAdjustments(arrayListOfScreens: ArrayList<TabScreen>) {
    }

    override fun addFeesFragment(arrayListOfScreens: ArrayList<TabScreen>) {
    }

    override fun addOthersFragment(arrayListOfScreens: ArrayList<TabScreen>) {
    }

    override fun onAttachFragment(childFragment: Fragment) {
        // Shows the arrow but never hides it; hiding is left to the tab and scroll listeners set
        // in setTabScreenAdapter. The check repeats each time a child fragment attaches.
        super.onAttachFragment(childFragment)
         /* Check if we can scroll right so we can show the more tabs arrow. */
        view?.findViewById<TabLayout>(R.id.innerTabLayout)?.let {
            if (it.canScrollHorizontally(1)) {
                requireView().findViewById<AppCompatImageView>(R.id.hasMoreTabsButton)?.visibility = View.VISIBLE
            }
        }
    }

    override fun setTabScreenAdapter(arrayListOfScreens: ArrayList<TabScreen>) {

        // A new adapter is built on every call from the list passed in.
        tabScreenAdapter = TabScreenAdapter(this, arrayListOfScreens)

        requireView().findViewById<ViewPager2>(R.id.innerPager).offscreenPageLimit = ViewPager2.OFFSCREEN_PAGE_LIMIT_DEFAULT

        // The adapter must be set before the mediator is attached below, because
        // TabLayoutMediator.attach throws when the pager has no adapter.
        requireView().findViewById<ViewPager2>(R.id.innerPager).adapter = tabScreenAdapter

        setTabChangeBehavior()

        // Titles come from the same list by position, so tab i shows arrayListOfScreens[i].title.
        tabMediator = TabLayoutMediator(requireView().findViewById<TabLayout>(R.id.innerTabLayout), requireView().findViewById<ViewPager2>(R.id.innerPager)) { tab, position ->
            tab.text = arrayListOfScreens[position].title
        }

        tabMediator?.attach()

        requireView().findViewById<AppCompatImageView>(R.id.hasMoreTabsButton)?.setOnClickListener {
            // Passing size, one past the last index, lands on the last tab because ViewPager2
            // clamps the item to the adapter's range; with 3 tabs, 3 becomes 2.
            requireView().findViewById<ViewPager2>(R.id.innerPager)?.setCurrentItem(arrayListOfScreens.size)
            requireView().findViewById<AppCompatImageView>(R.id.hasMoreTabsButton)?.visibility = View.GONE
        }

        requireView().findViewById<TabLayout>(R.id.innerTabLayout)?.addOnTabSelectedListener(tabListener)

        // Toggles the arrow as the tab strip itself scrolls, which covers swipes of the strip that
        // select no tab.
        requireView().findViewById<TabLayout>(R.id.innerTabLayout)?.setOnScrollChangeListener(object : RecyclerView.OnScrollListener(), View.OnScrollChangeListener {
            override fun onScrollChange(v: View?, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int) {
                if (v?.canScrollHorizontally(1) == true) {
                    requireView().findViewById<AppCompatImageView>(R.id.hasMoreTabsButton)?.visibility = View.VISIBLE
                } else {
                    requireView().findViewById<AppCompatImageView>(R.id.hasMoreTabsButton)?.visibility = View.GONE
                }
            }
        })
    }

    private fun setTabChangeBehavior() {
        // Captured by both callbacks: calculatePosition holds the previous minus the new page
        // index from the last selection, currentPosition the selected page.
        var calculatePosition = 0
        var currentPosition = 0
        requireView().findViewById<ViewPager2>(R.id.innerPager).registerOnPageChangeCallback(object :
            ViewPager2.OnPageChangeCallback() {
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
                super.onPageScrolled(position, positionOffset, positionOffsetPixels)

                // a user drag is left alone so the gesture can change the page
                if (requireView().findViewById<ViewPager2>(R.id.innerPager).scrollState == ViewPager2.SCROLL_STATE_DRAGGING) return

                // jumps over more than one page switch without animation
                when (calculatePosition) {
                    -1, 1, 0 -> {
                        // A difference of -1, 0 or 1 means the same or a neighbouring page, so the
                        // move is animated; going from page 2 to 3 gives 2 - 3 = -1.
                        requireView().findViewById<ViewPager2>(R.id.innerPager).setCurrentItem(currentPosition,true)
                    }
                    else -> {
                        // Any larger gap jumps straight there: going from page 0 to 3 gives 0 - 3
                        // = -3, so the pager is set to 3 without animation.
                        requireView().findViewById<ViewPager2>(R.id.innerPager).setCurrentItem(currentPosition,false)
                    }
                }
            }

            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                // The difference must be taken before currentPosition is overwritten, or it would
                // always be 0.
                calculatePosition = currentPosition - position
                currentPosition = position
            }
        })
    }

    override fun navigateTo(path: List<String>, args: Bundle?, animated: Boolean) {
        // path must not be empty, since first throws NoSuchElementException; its head names the
        // tab and the rest goes to that tab's page.
        val pathRoot = path.first()
        val pathChildren = path.drop(1)
        whenVisible {
            val adapter = requireView().findViewById<ViewPager2>(R.id.innerPager).adapter
            (adapter as? TabScreenAdapter)?.let {
                // findTab gives a pair of position and TabScreen; an unknown identifier, or an
                // adapter that is not a TabScreenAdapter, leaves the pager unchanged.
                it.findTab(pathRoot)?.let { tabPair ->
                    val pos = tabPair.first
                    val tab = tabPair.second
                    requireView().findViewById<ViewPager2>(R.id.innerPager).setCurrentItem(pos, animated)
                    // Deeper paths are forwarded only to a page fragment that is itself Navigable;
                    // a path of three items selects a tab and passes the last two on.
                    if (pathChildren.isNotEmpty() && tab.fragment is Navigable)
                        (tab.fragment as Navigable).navigateTo(pathChildren, args, animated)
                }
            }
        }
    }
}
