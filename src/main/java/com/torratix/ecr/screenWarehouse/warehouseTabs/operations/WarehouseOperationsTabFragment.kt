/*
 * Builds the warehouse operations screen as swipeable tabs. When the view is created, the fragment
 * asks its presenter to fill arrayListOfScreens, and the presenter calls back showTabs with that
 * same list. showTabs wires the pager, the tab strip and a "more tabs" arrow; the arrow's
 * visibility follows whether the tab strip can still scroll right. navigateTo selects a tab by
 * identifier and passes the rest of the path on to that tab's fragment. The presenter must exist
 * before onViewCreated runs, and onDestroy takes the child fragments, adapter and mediator down
 * again.
 */
package com.torratix.ecr.screenWarehouse.warehouseTabs.operations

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
import com.torratix.ecr.screenWarehouse.warehouseDocument.incomingReceipt.IncomingReceiptFragment
import com.torratix.ecr.screenWarehouse.warehouseDocument.inventory.InventoryFragment
import com.torratix.ecr.screenWarehouse.warehouseDocument.returnincomingreceipt.ReturnIncomingReceiptFragment
import com.torratix.ecr.screenWarehouse.warehouseDocument.transform.TransformFragment
import com.torratix.ecr.screenWarehouse.warehouseDocument.writeoffgoods.WriteOffGoodsFragment
import com.torratix.ecr.views.tabScreen.TabScreen
import com.torratix.ecr.views.tabScreen.TabScreenAdapter
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator

open class WarehouseOperationsTabFragment : BaseViewStubFragment(), WarehouseOperationsTabView, Navigable {

    /**
     * Can be injected through setPresenter before onCreate, so it is lateinit rather than built in
     * a constructor.
     */
    private lateinit var presenter: WarehouseOperationsTabPresenter

    private var tabScreenAdapter: TabScreenAdapter? =  null

    private var tabMediator: TabLayoutMediator? = null

    /**
     * Filled in place by the presenter and then handed to TabScreenAdapter and to the mediator's
     * title lookup, so list position equals pager position.
     */
    val arrayListOfScreens = arrayListOf<TabScreen>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps a presenter that setPresenter already supplied instead of replacing it.
        if (!::presenter.isInitialized) {
            presenter = createPresenter()
        }
    }

    override fun getViewStubLayoutResource(): Int {
        return R.layout.container_inner_tabbed_screen
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Populating tabs ends in showTabs, which calls requireView, so this can only run once a
        // view exists.
        setupVisibleTabs()
        super.onViewCreated(view, savedInstanceState)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Manually remove all fragments
        tabScreenAdapter?.tabScreens?.forEach { tab ->
            tab.fragment?.let {
                // commitAllowingStateLoss does not throw if the fragment's state has already been
                // saved, which can have happened by the time onDestroy runs.
                childFragmentManager.beginTransaction()
                    .remove(it)
                    .commitAllowingStateLoss()
            }
        }
        // Empties the tab lists and tells the adapter, so the pager holds no stale pages before
        // the mediator is detached and the references are dropped.
        tabScreenAdapter?.tabScreens?.clear()
        tabScreenAdapter?.notifyDataSetChanged()
        arrayListOfScreens.clear()
        tabMediator?.detach()
        tabMediator = null
        tabScreenAdapter = null
    }

    /***************************
     ** Navigable Interface  **
     ***************************/
    override fun navigateTo(path: List<String>, args: Bundle?, animated: Boolean) {
        // path.first() throws on an empty path. For example, ["inventory", "x"] gives
        // tabIdentifier "inventory" and remainingPath ["x"].
        val tabIdentifier = path.first()
        val remainingPath = path.drop(1)
        whenVisible {
            val adapter = requireView().findViewById<ViewPager2>(R.id.innerPager).adapter as? TabScreenAdapter
            // If no tab matches the identifier, nothing happens. Otherwise the result is
            // destructured into a pager index and its TabScreen.
            adapter?.findTab(tabIdentifier)?.let { (index, tabScreen) ->
                requireView().findViewById<ViewPager2>(R.id.innerPager).setCurrentItem(index, animated)
                // The rest of the path is forwarded only when something remains and the tab's
                // fragment can navigate itself.
                if (remainingPath.isNotEmpty() && tabScreen.fragment is Navigable) {
                    (tabScreen.fragment as Navigable).navigateTo(remainingPath, args, animated)
                }
            }
        }
    }

    /***************************
     ** WarehouseOperationsTabView Interface **
     ***************************/
    override fun setPresenter(presenter: WarehouseOperationsTabPresenter) {
        this.presenter = presenter
    }

    override fun createPresenter(): WarehouseOperationsTabPresenter = WarehouseOperationsTabPresenterImpl(this)

    /**
     * If the context is null or the application is not this app's Application class, no tabs are
     * populated and showTabs is never called. transformerEnabled decides whether the transform tab
     * is included.
     */
    private fun setupVisibleTabs() {
        (context?.applicationContext as? Application)?.let {
            presenter.populateWarehouseTabScreens(it.transformerEnabled, arrayListOfScreens)
        }
    }

    /**
     * Each read builds a new fragment instance and is null while the fragment has no context. The
     * inner return exits the getter with the built TabScreen.
     */
    override val incomingReceiptTabScreen: TabScreen?
        get() {
            return context?.let { context ->
                context.getString(R.string.incoming_receipt_title)?.let { title ->
                    return TabScreen(
                        fragment = IncomingReceiptFragment(),
                        title = title,
                        identifier = IDENTIFIER_INCOMING_RECEIPT
                    )
                }
            }
        }

    /**
     * Same pattern as the incoming receipt tab, keyed by IDENTIFIER_INVENTORY.
     */
    override val inventoryTabScreen: TabScreen?
        get() {
            return context?.let { context ->
                context.getString(R.string.inventory_title)?.let { title ->
                    return TabScreen(
                        fragment = InventoryFragment(),
                        title = title,
                        identifier = IDENTIFIER_INVENTORY
                    )
                }
            }
        }

    /**
     * Same pattern, keyed by IDENTIFIER_RETURN_INCOMING_RECEIPT.
     */
    override val returnIncomingReceiptTabScreen: TabScreen?
        get() {
            return context?.let { context ->
                context.getString(R.string.return_incoming_receipt_title)?.let { title ->
                    return TabScreen(
                        fragment = ReturnIncomingReceiptFragment(),
                        title = title,
                        identifier = IDENTIFIER_RETURN_INCOMING_RECEIPT
                    )
                }
            }
        }

    /**
     * Same pattern, keyed by IDENTIFIER_WRITE_OFF_GOODS.
     */
    override val writeOffTabScreen: TabScreen?
        get() {
            return context?.let { context ->
                context.getString(R.string.write_off_title)?.let { title ->
                    return TabScreen(
                        fragment = WriteOffGoodsFragment(),
                        title = title,
                        identifier = IDENTIFIER_WRITE_OFF_GOODS
                    )
                }
            }
        }

    /**
     * The presenter reads this only when its flag is true.
     */
    override val transformTabScreen: TabScreen?
        get() {
            return context?.let { context ->
                context.getString(R.string.transform_title)?.let { title ->
                    return TabScreen(
                        fragment = TransformFragment(),
                        title = title,
                        identifier = IDENTIFIER_TRANSFORM
                    )
                }
            }
        }

    /**
     * Each child attach, such as a tab page being created, rechecks whether the strip can scroll
     * right (direction 1). This path can only show the arrow, never hide it.
     */
    override fun onAttachFragment(childFragment: Fragment) {
        super.onAttachFragment(childFragment)

        val innerTabLayout: TabLayout? = view?.findViewById(R.id.innerTabLayout)
        if (innerTabLayout?.canScrollHorizontally(1) == true) {
            requireView().findViewById<AppCompatImageView?>(R.id.hasMoreTabsButton)
                ?.visibility = View.VISIBLE
        }
    }

    /**
     * A null list does nothing, so the pager keeps whatever adapter it already had.
     */
    override fun showTabs(arrayListOfScreens: ArrayList<TabScreen>?) {
        arrayListOfScreens?.let {
            tabScreenAdapter = TabScreenAdapter(this, arrayListOfScreens)
            // Keeps one page on each side of the current one alive.
            requireView().findViewById<ViewPager2>(R.id.innerPager).offscreenPageLimit = 1
            requireView().findViewById<ViewPager2>(R.id.innerPager).adapter = tabScreenAdapter

            // Page callback is registered before the mediator attaches the tab strip to the pager.
            setTabChangeBehavior()

            // Tab titles are read by position from the same list the adapter uses.
            tabMediator = TabLayoutMediator(
                requireView().findViewById<TabLayout>(R.id.innerTabLayout),
                requireView().findViewById<ViewPager2>(R.id.innerPager)
            ) { tab, position ->
                tab.text = arrayListOfScreens[position].title
            }.apply { attach() }

            // The arrow jumps straight to the last tab and then hides itself.
            requireView().findViewById<AppCompatImageView?>(R.id.hasMoreTabsButton)?.apply {
                setOnClickListener {
                    // Index size is one past the end, and ViewPager2 clamps it to the last item.
                    // With 5 tabs, 5 becomes index 4.
                    requireView().findViewById<ViewPager2?>(R.id.innerPager)?.currentItem =
                        arrayListOfScreens.size
                    requireView().findViewById<AppCompatImageView?>(R.id.hasMoreTabsButton)
                        ?.visibility = View.GONE
                }

            }

            requireView().findViewById<TabLayout?>(R.id.innerTabLayout)
                ?.addOnTabSelectedListener(tabListener)

            // Only the View.OnScrollChangeListener side of this object is used by
            // setOnScrollChangeListener.
            requireView().findViewById<TabLayout?>(R.id.innerTabLayout)?.setOnScrollChangeListener(
                object : RecyclerView.OnScrollListener(), View.OnScrollChangeListener {
                    override fun onScrollChange(
                        v: View?,
                        scrollX: Int,
                        scrollY: Int,
                        oldScrollX: Int,
                        oldScrollY: Int
                    ) {
                        // The arrow shows while more tabs lie to the right and hides once the
                        // strip reaches its end.
                        if (v?.canScrollHorizontally(1) == true) {
                            requireView().findViewById<AppCompatImageView?>(R.id.hasMoreTabsButton)
                                ?.visibility = View.VISIBLE
                        } else {
                            requireView().findViewById<AppCompatImageView?>(R.id.hasMoreTabsButton)
                                ?.visibility = View.GONE
                        }
                    }
                }
            )
        }
    }

    /**
     * Keeps the arrow in step with the strip whenever a tab is picked, including picks made by the
     * pager through the mediator.
     */
    val tabListener = object : TabLayout.OnTabSelectedListener {
        override fun onTabSelected(tab: TabLayout.Tab?) {
            // A null tab or parent gives null here, which also hides the arrow.
            if (((tab?.parent?.canScrollHorizontally(1)) == false) || (tab?.parent?.canScrollHorizontally(1) == null)) {
                requireView().findViewById<AppCompatImageView?>(R.id.hasMoreTabsButton)
                    ?.visibility = View.GONE
            } else {
                requireView().findViewById<AppCompatImageView?>(R.id.hasMoreTabsButton)
                    ?.visibility = View.VISIBLE
            }
        }

        override fun onTabUnselected(tab: TabLayout.Tab?) {
        }

        override fun onTabReselected(tab: TabLayout.Tab?) {
        }
    }

    /**
     * The callback remembers the last selected page and how far the selection moved. The existing
     * onPageScrolled logic reuses these values.
     */
    private fun setTabChangeBehavior() {
        requireView().findViewById<ViewPager2>(R.id.innerPager)
            .registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
                // Last selected page index. calculatePosition is the previous index minus the new
                // one.
                private var currentPosition: Int = 0
                private var calculatePosition: Int = 0

                override fun onPageScrolled(
                    position: Int,
                    positionOffset: Float,
                    positionOffsetPixels: Int
                ) {
                    // Each scroll callback outside a user drag re-applies the last selected page.
                    // Animation is kept only when that selection moved by at most one page.
                    super.onPageScrolled(position, positionOffset, positionOffsetPixels)
                    // a user drag is left alone so the gesture can change the page
                    if (requireView().findViewById<ViewPager2>(R.id.innerPager).scrollState == ViewPager2.SCROLL_STATE_DRAGGING) return
                    // Animate only when moving to a neighbouring page
                    when (calculatePosition) {
                        -1, 0, 1 ->
                            requireView().findViewById<ViewPager2>(R.id.innerPager)
                                .setCurrentItem(currentPosition, true)
                        else ->
                            requireView().findViewById<ViewPager2>(R.id.innerPager)
                                .setCurrentItem(currentPosition, false)
                    }
                }

                override fun onPageSelected(position: Int) {
                    super.onPageSelected(position)
                    // Moving from page 1 to page 4 gives 1 - 4 = -3, so the next non-drag scroll
                    // re-applies page 4 without animation. Moving from 2 to 3 gives -1, which
                    // animates.
                    calculatePosition = currentPosition - position
                    currentPosition = position
                }
            })
    }

    /**
     * navigateTo matches these strings through findTab, one identifier per tab.
     */
    companion object {
        const val IDENTIFIER_INCOMING_RECEIPT = "incoming_receipt"
        const val IDENTIFIER_INVENTORY = "inventory"
        const val IDENTIFIER_RETURN_INCOMING_RECEIPT = "return_incoming_receipt"
        const val IDENTIFIER_WRITE_OFF_GOODS = "write_off_goods"
        const val IDENTIFIER_TRANSFORM = "transform"
    }
}
