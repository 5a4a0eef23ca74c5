/*
 * Shows a warehouse screen as swipeable tabs. onCreateView makes sure a presenter exists, and
 * onViewCreated asks it to fill arrayListOfScreens. The presenter calls back the two tab getters
 * and then showTabs, which binds the ViewPager2 adapter and the tab strip. The products tab
 * appears whenever a context is available, but the operations tab appears only when the
 * Application reports warehouseEnabled. navigateTo picks a tab by identifier and passes the rest
 * of the path to that tab's fragment.
 */
package com.torratix.ecr.screenWarehouse.warehouseTabs.mainWarehouseTab

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.ArrayRes
import androidx.viewpager2.widget.ViewPager2
import com.torratix.ecr.Application
import com.torratix.ecr.MainDrawer
import com.torratix.ecr.Navigable
import com.torratix.ecr.R
import com.torratix.ecr.fragments.BaseFragment
import com.torratix.ecr.hostActivity
import com.torratix.ecr.screenWarehouse.warehouseTabs.operations.WarehouseOperationsTabFragment
import com.torratix.ecr.screenWarehouse.warehouseTabs.products.WarehouseProductsTabFragment
import com.torratix.ecr.views.tabScreen.TabScreen
import com.torratix.ecr.views.tabScreen.TabScreenAdapter
import com.google.android.material.tabs.TabLayoutMediator
import kotlinx.android.synthetic.main.container_tabbed_screen.*

open class WarehouseFragment : BaseFragment(), WarehouseView, Navigable {
    // Category and action strings for warehouse broadcasts.
    object Broadcasts {
        const val CATEGORY_WAREHOUSE = "com.torratix.ecr.CATEGORY_WAREHOUSE"
        const val ACTION_WAREHOUSE_UPDATED = "com.torratix.ecr.WAREHOUSE_UPDATED"
    }

    companion object {
        /**
         * navigateTo compares the first path element against these identifiers to choose a tab.
         */
        const val IDENTIFIER_PRODUCTS = "products"
        const val IDENTIFIER_OPERATIONS = "operations"

        const val TAG = "WarehouseFragment"

        /**
         * These getters return the route array resource ids, not the arrays themselves.
         */
        val SCREEN_MEASURING_UNITS: Int
            @ArrayRes
            get() = R.array.route_measuring_units

        val SCREEN_INCOMING_RECEIPT: Int
            @ArrayRes
            get() = R.array.route_incoming_receipt
    }

    private lateinit var presenter: WarehousePresenter

    // The presenter fills this list during onViewCreated, and the same instance backs the pager
    // adapter; onDestroy empties it.
    val arrayListOfScreens = ArrayList<TabScreen>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // A presenter already set through setPresenter, or created on an earlier view creation, is
        // kept; a new one is made only the first time.
        if (!::presenter.isInitialized)
            presenter = createPresenter()

        return inflater.inflate(R.layout.container_tabbed_screen, container, false)
    }

    override fun getWarehouseProductsTabScreen(): TabScreen? {
        // Returns null when the fragment has no context, and the presenter then leaves out the
        // products tab.
        val title = context?.getString(R.string.warehouse_tab_products)
        return if (title != null) {
            TabScreen(WarehouseProductsTabFragment(), title, IDENTIFIER_PRODUCTS)
        } else {
            null
        }
    }

    override fun getWarehouseOperationsTabScreen(): TabScreen? {
        // Without a context, or when the application is not this app's Application subclass or
        // warehouseEnabled is false, the result is null and no operations tab is added.
        return if ((this.context?.applicationContext as? Application)?.warehouseEnabled == true) {
            val title = context?.getString(R.string.warehouse_tab_operations)
            if (title != null) {
                TabScreen(WarehouseOperationsTabFragment(), title, IDENTIFIER_OPERATIONS)
            } else {
                null
            }
        } else {
            null
        }
    }

    override fun showTabs(arrayListOfScreens: ArrayList<TabScreen>?) {
        if (arrayListOfScreens != null) {
            // Keeps one page on each side of the current one alive.
            pager.offscreenPageLimit = 1
            pager.adapter = TabScreenAdapter(this, arrayListOfScreens)
            setTabChangeBehavior()
            // Tab labels are read from the same list the adapter uses, so tab i always shows the
            // title of screen i.
            TabLayoutMediator(tab_layout, pager) { tab, position ->
                tab.text = arrayListOfScreens[position].title
            }.attach()
        }
    }

    private fun setTabChangeBehavior() {
        // The callback remembers the selected page and the signed distance from the previous one;
        // moving from tab 0 to tab 2 gives calculatePosition = 0 − 2 = −2.
        pager.registerOnPageChangeCallback(object: ViewPager2.OnPageChangeCallback() {
            private var currentPosition = 0
            private var calculatePosition = 0
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                calculatePosition = currentPosition - position
                currentPosition = position
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                super.onPageScrolled(position, positionOffset, positionOffsetPixels)
                // The pager is left alone while the user drags; on every other scroll event it is
                // pulled back to the selected page.
                if (pager.scrollState == ViewPager2.SCROLL_STATE_DRAGGING) return
                // keep the pager on the selected tab; scroll smoothly only after a move of at most one tab
                if (calculatePosition == -1 || calculatePosition == 0 || calculatePosition == 1) {
                    pager.setCurrentItem(currentPosition, true)
                }else{
                    // A jump of two or more tabs, such as 3 to 0 giving 3, settles at once without
                    // animation.
                    pager.setCurrentItem(currentPosition, false)

                }
            }


        })
    }


    override fun setPresenter(presenter: WarehousePresenter) {
        this.presenter = presenter
    }

    override fun createPresenter(): WarehousePresenter = WarehousePresenterImpl(this)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The tabs are built before the super call, so the pager already has its adapter when base
        // setup runs.
        setupVisibleTabs()
        super.onViewCreated(view, savedInstanceState)
        // The host activity's drawer stays locked while this screen is shown.
        hostActivity().mainDrawer.configure(MainDrawer.Behavior.LOCKED)
    }

    private fun setupVisibleTabs() = presenter.populateWarehouseMainTabs(arrayListOfScreens)

    override fun navigateTo(path: List<String>, args: Bundle?, animated: Boolean) {
        // path must not be empty, because first() throws on an empty list.
        val identifier = path.first()
        val remainingPath = path.drop(1)

        // If the adapter is not a TabScreenAdapter or no tab matches, nothing happens. For
        // example, ["operations", "x"] selects the operations tab and forwards ["x"] when that
        // fragment is Navigable.
        whenVisible {
            val adapter = pager.adapter as? TabScreenAdapter
            adapter?.findTab(identifier)?.let { (index, screen) ->
                pager.setCurrentItem(index, animated)
                if (remainingPath.isNotEmpty() && screen.fragment is Navigable) {
                    (screen.fragment as Navigable).navigateTo(path.drop(1), args, animated)
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Empties the list so a later population does not reuse the old screens.
        arrayListOfScreens.clear()
    }
}
