/*
 * Hosts a tabbed warehouse screen: a ViewPager2 paired with a TabLayout, whose tab list is built
 * by a presenter that asks this fragment for each TabScreen and then hands the filled list back
 * through showTabs. onViewCreated starts that build. onDestroyView removes the child fragments and
 * drops the adapter, mediator and cached fragments so the next view starts from an empty list.
 * navigateTo picks a tab by the identifier in the first path element and forwards the rest of the
 * path to that tab's fragment when it is Navigable. A "more tabs" button is kept visible while the
 * tab strip can still scroll to the right.
 */
package com.torratix.ecr.screenWarehouse.warehouseTabs.products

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
import com.torratix.ecr.screenWarehouse.actions.ActionsFragment
import com.torratix.ecr.screenWarehouse.measuringunits.MeasuringUnitsFragment
import com.torratix.ecr.screenWarehouse.productgroups.ProductGroupsFragment
import com.torratix.ecr.screenWarehouse.products.ProductsFragment
import com.torratix.ecr.screenWarehouse.warehouse.WarehousesFragment
import com.torratix.ecr.views.tabScreen.TabScreen
import com.torratix.ecr.views.tabScreen.TabScreenAdapter
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator

open class WarehouseProductsTabFragment : BaseViewStubFragment(), Navigable, WarehouseProductsTabView {

    companion object {
        const val IDENTIFIER_PRODUCTS = "products"
        const val IDENTIFIER_PRODUCT_GROUPS = "product_groups"
        const val IDENTIFIER_ACTIONS = "actions"
        const val IDENTIFIER_WAREHOUSES = "warehouses"
        const val IDENTIFIER_MEASURING_UNITS = "measuring_units"
        const val IDENTIFIER_RETURNABLE_PACKAGING = "returnable_packaging"

        val SCREEN_PRODUCTS = R.array.route_products
        val SCREEN_PRODUCT_GROUPS = R.array.route_product_groups
        val SCREEN_ACTIONS = R.array.route_actions
    }
    var tabMediator: TabLayoutMediator? = null
    var tabScreenAdapter: TabScreenAdapter? = null
    /**
     * The presenter appends to this list rather than replacing it, so it must be cleared in
     * onDestroyView or a recreated view would list every tab twice.
     */
    val arrayListOfScreens: ArrayList<TabScreen> = arrayListOf()

    private lateinit var presenter: WarehouseProductsTabPresenter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A presenter injected through setPresenter before onCreate is kept; a new one is created
        // only when none was set.
        if (!this::presenter.isInitialized) {
            presenter = createPresenter()
        }
    }

    // Common scope to all visible screens
    private var actionsFragment: ActionsFragment? = null
    private var measuringUnitsFragment: MeasuringUnitsFragment? = null
    private var warehouseFragment: WarehousesFragment? = null

    override fun getViewStubLayoutResource() = R.layout.container_inner_tabbed_screen

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Builds the tabs through the presenter, which ends in showTabs; that method reads the
        // pager and tab strip from view, so it must run once the view exists.
        setupVisibleTabs()
        super.onViewCreated(view, savedInstanceState)
    }

    /**
     * Each tab fragment is removed from the child manager with commitAllowingStateLoss, so the
     * removal does not throw if state was already saved. The cached fragments are then nulled so
     * the getters build new ones, and the mediator is detached before being dropped.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        tabScreenAdapter?.tabScreens?.forEach {
            childFragmentManager.beginTransaction().remove(it.fragment).commitAllowingStateLoss()
        }
        tabScreenAdapter?.tabScreens?.clear()
        tabScreenAdapter?.notifyDataSetChanged()
        arrayListOfScreens.clear()
        measuringUnitsFragment = null
        actionsFragment = null
        warehouseFragment = null
        tabMediator?.detach()
        tabMediator = null
        tabScreenAdapter = null
    }

    private fun setupVisibleTabs() {
        presenter.populateTabScreens(arrayListOfScreens)
    }

    /**
     * The path needs at least one element, because first() throws on an empty list. For example,
     * ["products", "x"] selects the tab whose identifier is "products" and passes ["x"] on to that
     * tab's fragment.
     */
    override fun navigateTo(path: List<String>, args: Bundle?, animated: Boolean) {
        // Make sure to navigate first to the right tab
        // Then if has path to navigate to, navigate on the included fragment
        val tabIdentifier = path.first()
        val innerPathElements = path.drop(1)

        whenVisible {
            // The safe cast gives null when no TabScreenAdapter is set, and in that case nothing
            // happens.
            val adapter = view!!.findViewById<ViewPager2>(R.id.innerPager).adapter as? TabScreenAdapter?
            val destinationTabData = adapter?.findTab(tabIdentifier)

            // If findTab yields null for an unknown identifier, neither the tab nor the inner
            // navigation changes.
            destinationTabData?.let {
                val (tabIndex, tabScreen) = it

                view!!.findViewById<ViewPager2>(R.id.innerPager).setCurrentItem(tabIndex, animated)

                // The remaining path is forwarded only when there is more to navigate and the
                // tab's fragment can take it; otherwise selecting the tab is the whole navigation.
                if (innerPathElements.isNotEmpty() && tabScreen.fragment is Navigable) {
                    (tabScreen.fragment as Navigable).navigateTo(innerPathElements, args, animated)
                }
            }
        }
    }

    override fun setPresenter(presenter: WarehouseProductsTabPresenter) {
        this.presenter = presenter
    }

    override fun createPresenter(): WarehouseProductsTabPresenter = WarehouseProductsTabPresenterImpl(this)

    /**
     * Each read builds a new ProductsFragment. The result is null when the fragment has no
     * context, and the presenter then leaves the tab out.
     */
    override val productsTabScreen: TabScreen?
        get() = context?.getString(R.string.warehouse_tab_products)?.let { TabScreen(ProductsFragment(), it, IDENTIFIER_PRODUCTS) }

    override val productGroupsTabScreen: TabScreen?
        get() = context?.getString(R.string.warehouse_tab_product_groups)?.let { TabScreen(ProductGroupsFragment(), it, IDENTIFIER_PRODUCT_GROUPS) }

    // This screen is common to all VISIBLE screen
    // We want to reuse it so we check if it exists already before creating a new one
    override val measuringUnitsTabScreen: TabScreen?
        get() {
            if (measuringUnitsFragment == null) {
                measuringUnitsFragment = MeasuringUnitsFragment()
            }
            return context?.getString(R.string.warehouse_tab_measuring_units)?.let { TabScreen(measuringUnitsFragment!!, it, IDENTIFIER_MEASURING_UNITS) }
        }

    // This screen is common to all VISIBLE screen
    // We want to reuse it so we check if it exists already before creating a new one
    override val actionsTabScreen: TabScreen?
        get() {
            if (actionsFragment == null) {
                actionsFragment = ActionsFragment()
            }
            return context?.getString(R.string.lbl_action)?.let { TabScreen(actionsFragment!!, it, IDENTIFIER_ACTIONS) }
        }

    // This screen is common to all VISIBLE screen
    // We want to reuse it so we check if it exists already before creating a new one
    override val warehousesTabScreen: TabScreen?
        get() {
            // The warehouses tab exists only when the application reports warehouseEnabled as
            // true; a null context or a different Application type also returns null, so the
            // presenter skips the tab.
            if (((context?.applicationContext) as? Application)?.warehouseEnabled != true) {
                return null
            }
            if (warehouseFragment == null) {
                warehouseFragment = WarehousesFragment()
            }
            return context?.getString(R.string.warehouse_tab_warehouses)?.let { TabScreen(warehouseFragment!!, it, IDENTIFIER_WAREHOUSES) }
        }

    /**
     * As each child fragment attaches, the "more tabs" button is shown if the strip can scroll
     * right. This path only shows the button and never hides it.
     */
    override fun onAttachFragment(childFragment: Fragment) {
        super.onAttachFragment(childFragment)

        if (view?.findViewById<TabLayout>(R.id.innerTabLayout)?.canScrollHorizontally(1) == true) {
            view!!.findViewById<AppCompatImageView>(R.id.hasMoreTabsButton)?.visibility = View.VISIBLE
        }
    }

    override fun showTabs(arrayListOfScreens: ArrayList<TabScreen>) {
        tabScreenAdapter = TabScreenAdapter(this, arrayListOfScreens)
        // TabLayout.Tab.INVALID_POSITION is -1, the same value as ViewPager2's default offscreen
        // limit, so the pager keeps its default offscreen behaviour.
        view!!.findViewById<ViewPager2>(R.id.innerPager).offscreenPageLimit = TabLayout.Tab.INVALID_POSITION
        view!!.findViewById<ViewPager2>(R.id.innerPager).adapter = tabScreenAdapter

        // The page callback is registered before the mediator attaches, so it also sees page
        // changes driven by tab taps.
        setTabChangeBehavior()

        // Titles are read from the list by position, so the list must stay in the same order as
        // the adapter's pages.
        tabMediator = TabLayoutMediator(view!!.findViewById(R.id.innerTabLayout), view!!.findViewById<ViewPager2>(R.id.innerPager)) { tab, position ->
            tab.text = arrayListOfScreens[position].title
        }
        tabMediator?.attach()
        view!!.findViewById<AppCompatImageView>(R.id.hasMoreTabsButton)?.setOnClickListener {
            // The index is one past the last tab, and ViewPager2 clamps it to the last item; with
            // 5 tabs, index 5 becomes index 4. The button is then hidden.
            view!!.findViewById<ViewPager2>(R.id.innerPager)?.setCurrentItem(arrayListOfScreens.size)
            view!!.findViewById<AppCompatImageView>(R.id.hasMoreTabsButton)?.visibility = View.GONE
        }

        view!!.findViewById<TabLayout>(R.id.innerTabLayout)?.addOnTabSelectedListener(tabListener)
        // Runs on every scroll of the tab strip: the button is visible while content remains to
        // the right and gone once the strip reaches its end.
        view!!.findViewById<TabLayout>(R.id.innerTabLayout)?.setOnScrollChangeListener(object: RecyclerView.OnScrollListener(), View.OnScrollChangeListener {
            override fun onScrollChange(v: View?, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int) {
                if (v?.canScrollHorizontally(1) == true) {
                    view!!.findViewById<AppCompatImageView>(R.id.hasMoreTabsButton)?.visibility = View.VISIBLE
                } else {
                    view!!.findViewById<AppCompatImageView>(R.id.hasMoreTabsButton)?.visibility = View.GONE
                }
            }
        })
    }

    /**
     * Records the last selected page and the signed size of the last jump, then adjusts
     * programmatic scrolls. From page 0 to page 3 the jump is -3, so the next scroll event sets
     * page 3 without animation instead of sliding across pages 1 and 2. A move from page 2 to page
     * 3 gives -1 and keeps the smooth animation.
     */
    private fun setTabChangeBehavior() {
        view!!.findViewById<ViewPager2>(R.id.innerPager).registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            private var calculatePosition = 0
            private var currentPosition = 0

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                super.onPageScrolled(position, positionOffset, positionOffsetPixels)
                // a user drag is left alone so the gesture can change the page
                if (view!!.findViewById<ViewPager2>(R.id.innerPager).scrollState == ViewPager2.SCROLL_STATE_DRAGGING) return

                when (calculatePosition) {
                    1, 0, -1 -> view!!.findViewById<ViewPager2>(R.id.innerPager).setCurrentItem(currentPosition, true)
                    else -> view!!.findViewById<ViewPager2>(R.id.innerPager).setCurrentItem(currentPosition, false)
                }
            }

            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)

                calculatePosition = currentPosition - position
                currentPosition = position
            }
        })


    }

    /**
     * On each tab selection the button follows whether the tab strip can still scroll right,
     * matching the scroll listener's rule.
     */
    val tabListener = object: TabLayout.OnTabSelectedListener {
        override fun onTabReselected(tab: TabLayout.Tab?) {}
        override fun onTabUnselected(tab: TabLayout.Tab?) {}
        override fun onTabSelected(tab: TabLayout.Tab?) {
            if (tab?.parent?.canScrollHorizontally(1) == true) {
                view!!.findViewById<AppCompatImageView>(R.id.hasMoreTabsButton)?.visibility = View.VISIBLE
            } else {
                view!!.findViewById<AppCompatImageView>(R.id.hasMoreTabsButton)?.visibility = View.GONE
            }
        }
    }
}
